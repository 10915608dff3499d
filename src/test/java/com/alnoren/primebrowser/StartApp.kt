/*
 * Boots the app under Robolectric the way a launcher would and walks it to its first real screen.
 * launchApp builds the activity named by the package's launch intent. follow advances the main
 * looper until the given activity starts another, then builds that one. StartApp.start chains
 * these, clicks through the intro on a first run, then prints and renders the screen it reaches.
 */
package com.alnoren.primebrowser

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/** Starts the launcher activity that the manifest declares, with DownloaderIn as the application. */
fun launchApp(): Activity {
    val app = RuntimeEnvironment.getApplication()
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    // setup() takes the activity through create, start and resume, so its onCreate logic has run
    // before the caller sees it.
    return Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch)
        .setup().get()
}

/** Lets [from] run its course until it starts another activity, and starts that one. */
fun follow(from: Activity): Activity {
    var next: android.content.Intent? = null
    waitFor("${from.javaClass.simpleName} to open the next screen") {
        // Each round moves the main looper's clock 500 ms ahead, so posts delayed by up to that
        // much run. nextStartedActivity also consumes the intent it returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        next = shadowOf(from).nextStartedActivity
        next != null
    }
    return Robolectric.buildActivity(Class.forName(next!!.component!!.className) as Class<Activity>, next)
        .setup().get()
}

/**
 * The start, as the host starts the app: `mvn -B test -Dtest=StartApp`. With the backend stand-in
 * running, the splash routes (first run: the intro, whose Next runs through its pages), and the
 * screen reached is printed and saved as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @After
    fun tearDown() = resetDataLayer()

    @Test
    fun start() {
        TestBackend.start()
        var screen = follow(launchApp())
        if (screen.javaClass.simpleName == "IntroActivity") {
            println("Reached IntroActivity: ${texts(screen.window.decorView)}")
            val next = screen.findViewById<View>(R.id.btnNext)
            // Three clicks on Next: the first two only page through the intro, and the third
            // starts MainActivity, whose intent builds the next screen.
            repeat(2) { next.performClick() }
            next.performClick()
            screen = Robolectric.buildActivity(MainActivityClass, shadowOf(screen).nextStartedActivity).setup().get()
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        println("Reached ${screen.javaClass.simpleName}: ${texts(screen.window.decorView)}")
        val root = screen.window.decorView
        // A window not yet laid out has a width or height of 0, which createBitmap rejects;
        // coerceAtLeast(1) turns that into a 1x1 image.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/start-screen.png")
    }

    private val MainActivityClass = com.alnoren.primebrowser.ui.activities.MainActivity::class.java

    /**
     * Collects visible, non-blank TextView texts depth-first. A hidden group drops its whole
     * subtree, and Buttons and EditTexts count because they are TextViews. A visible "Home" title
     * next to a GONE hint gives ["Home"].
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
