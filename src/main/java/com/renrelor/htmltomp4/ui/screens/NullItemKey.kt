package com.renrelor.htmltomp4.ui.screens

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

/**
 * One-argument function that ignores its argument and always returns null.
 */
object NullItemKey : Lambda<Any?>(1), Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Nothing? = null
}
