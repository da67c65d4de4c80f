package com.renrelor.htmltomp4

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Drives the running app through what the Compose screens show: their texts, content
 * descriptions and click actions.
 */
class AppDriver private constructor(val activity: ComponentActivity) {

    companion object {
        /** Starts the manifest's launcher activity, as a launcher would. */
        fun launch(): AppDriver {
            // The view model factory and FileProvider keep the first test's Application and files
            // folder in static fields, while each test has new ones; a real process has only one.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }
                .set(null, null)
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>)
                .clear()
            val app = RuntimeEnvironment.getApplication()
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val activityClass = Class.forName(intent.component!!.className) as Class<ComponentActivity>
            val driver = AppDriver(Robolectric.buildActivity(activityClass, intent).setup().get())
            driver.waitUntil { driver.nodes().isNotEmpty() }
            return driver
        }
    }

    /** Every node of the merged semantics tree, in composition order. */
    fun nodes(): List<SemanticsNode> {
        val root = findComposeRoot(activity.window.decorView) ?: return emptyList()
        val all = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            all += node
            node.children.forEach(::walk)
        }
        walk(root.semanticsOwner.rootSemanticsNode)
        return all
    }

    fun labels(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** The texts and content descriptions on screen. */
    fun labels(): List<String> = nodes().flatMap(::labels)

    fun shows(label: String): Boolean = labels().any { it == label }

    /** The clickable nodes labelled [label], in composition order. */
    fun clickables(label: String): List<SemanticsNode> =
        nodes().filter { label in labels(it) && SemanticsActions.OnClick in it.config }

    fun click(label: String, index: Int = 0) {
        waitUntil { clickables(label).size > index }
        click(clickables(label)[index])
    }

    fun click(node: SemanticsNode) {
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Sets the first slider on screen to [value]. */
    fun slide(value: Float) {
        val slider = nodes().first { SemanticsProperties.ProgressBarRangeInfo in it.config }
        slider.config[SemanticsActions.SetProgress].action!!.invoke(value)
        idle()
    }

    /** Answers the file picker the app has just opened with [file]. */
    fun answerPicker(file: File) {
        val shadow = shadowOf(activity)
        val request = shadow.nextStartedActivityForResult
        check(request.intent.action == Intent.ACTION_GET_CONTENT)
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
    }

    fun idle(millis: Long = 100) {
        // Small steps, so that frames, navigation transitions and posted work run in order.
        repeat((millis / 20).toInt().coerceAtLeast(1)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /** Idles the app, giving its background threads real time too, until [condition] holds. */
    fun waitUntil(timeoutMillis: Long = 60_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out; the screen shows ${labels()}" }
            idle(40)
            Thread.sleep(10)
        }
    }

    fun waitFor(label: String) = waitUntil { shows(label) }

    private fun findComposeRoot(view: View): ViewRootForTest? = when (view) {
        is ViewRootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findComposeRoot(view.getChildAt(it)) }
        else -> null
    }
}
