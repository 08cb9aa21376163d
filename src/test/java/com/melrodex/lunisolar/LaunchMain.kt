package com.melrodex.lunisolar

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import android.os.Looper
import java.io.File
import kotlin.system.exitProcess

/**
 * Starts LunisolarActivity under Robolectric as the launcher does (`mvn -q test-compile exec:java`),
 * prints the texts on screen and saves a PNG of the window. Robolectric needs its JUnit runner, so
 * main() drives JUnitCore. Not a test: surefire's default includes don't match its name.
 */
object LaunchMain {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(LaunchScenario::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        println("LaunchMain: ${result.runCount} run, ${result.failureCount} failed")
        // The exit status is nonzero when any check failed, so a calling script can tell.
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchScenario {
    @Test
    fun launch() {
        val controller = Robolectric.buildActivity(LunisolarActivity::class.java).setup()
        // Runs the tasks posted during startup, so the saved picture and the printed texts show
        // the refreshed panes.
        shadowOf(Looper.getMainLooper()).idle()
        val activity = controller.get()
        val decor = activity.window.decorView
        // Bitmap.createBitmap throws when the width or height is zero, so this relies on setup()
        // having laid out the decor view.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // The folder comes from the screenshot.dir system property and is "target" by default.
        val out = File(System.getProperty("screenshot.dir", "target"), "lunisolar.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Tabs: " + activity.actionBar!!.tabCount)
        printTexts(activity.findViewById(R.id.RelativeLayout1))
        println("Screenshot: " + out.absolutePath)
        controller.pause().stop().destroy()
    }

    private fun printTexts(view: View) {
        // Prints only visible, non-empty texts. Line breaks become " | " so that each view prints
        // on one line.
        if (view is TextView && view.isShown && view.text.isNotEmpty()) println("Text: " + view.text.toString().replace("\n", " | "))
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
