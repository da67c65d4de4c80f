package com.renrelor.htmltomp4.ui.screens

/**
 * Default content type factory for the history list: every item gets a null content type.
 */
object DefaultContentType : (Any?) -> Any? {
    /**
     * Ignores its argument, so any item, including null, yields null.
     */
    override fun invoke(item: Any?): Any? = null
}
