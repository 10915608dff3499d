/*
 * Drives the app's media players under Robolectric: the video dialog, the full-screen video
 * activity with its gesture listener, the audio dialog and the image dialog. Each test instance
 * writes three silent WAV files under .mp4 names, and setUp stores them as the shared queue with
 * position 2 and sets the native ad count. Tests then read the queue and position back through
 * SharedPrefHelper to see where playback went. ExoPlayer's progress follows Robolectric's clock,
 * so every wait on a player state goes through advanceUntil, which lets time pass in 200 ms steps
 * between checks.
 */
package com.alnoren.primebrowser.dialogs

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.viewpager.widget.ViewPager
import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.assertShares
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import com.alnoren.primebrowser.interfaces.OnSwipeTouchListener
import com.alnoren.primebrowser.resetDataLayer
import com.alnoren.primebrowser.ui.activities.DownloadingActivity
import com.alnoren.primebrowser.ui.advanceUntil
import com.alnoren.primebrowser.ui.setNativeAdCount
import com.alnoren.primebrowser.ui.activities.VideoPlayerActivity
import com.alnoren.primebrowser.waitFor
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

/**
 * A 20 s A-law WAV: ExoPlayer's extractors read it whatever the name, and no renderer takes its
 * track here, so the player's own clock runs it, paced by Robolectric's clock.
 */
fun writeMedia(file: File, seconds: Int = 20): String {
    // One byte per sample at 8000 samples a second, so the default 20 s gives 160 000 bytes.
    val data = seconds * 8000
    // The 44-byte little-endian header; the RIFF size counts everything after its first 8 bytes,
    // that is the 36 remaining header bytes plus the data.
    val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + data)
        .put("WAVEfmt ".toByteArray()).putInt(16).putShort(6).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
        .put("data".toByteArray()).putInt(data)
    // The folder is created first, since the file may be the first one written under the app's
    // external files dir.
    file.parentFile!!.mkdirs()
    // All-zero samples: only the length matters, as it sets the 20 s duration the end-of-item and
    // seek checks rely on.
    file.writeBytes(header.array() + ByteArray(data))
    return file.path
}

/**
 * Path of the item the player is on, compared against the queue's paths; throws if nothing is
 * loaded.
 */
val Player.item: String get() = currentMediaItem!!.playbackProperties!!.uri.path!!

@RunWith(RobolectricTestRunner::class)
class PlayersTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance per test method, so the three files are written afresh for each
     * test, before setUp stores them as the queue.
     */
    private val queue = (1..3).map { writeMedia(File(app.getExternalFilesDir(null), "v$it.mp4")) }

    @Before
    fun setUp() {
        setNativeAdCount(5)
        SharedPrefHelper(app).queue = queue
        // Position 2 is the last of the three, so the dialog tests start on queue[2] and stepping
        // next from there wraps to queue[0].
        SharedPrefHelper(app).position = 2
    }

    @After
    fun tearDown() = resetDataLayer()

    /**
     * Shows the dialog on a fresh DownloadingActivity and waits for its view, since show() only
     * commits the transaction and the view is made later.
     */
    private fun <T : DialogFragment> show(dialog: T, args: Bundle? = null): T {
        val host = Robolectric.buildActivity(DownloadingActivity::class.java).setup().get()
        dialog.arguments = args
        dialog.show(host.supportFragmentManager, "dialog")
        waitFor("the dialog") { dialog.view != null }
        return dialog
    }

    private fun DialogFragment.click(id: Int) = requireView().findViewById<View>(id).performClick()

    /**
     * Sets progress, then calls the listener itself with fromUser true, the way a real drag
     * reports it.
     */
    private fun SeekBar.drag(to: Int) {
        progress = to
        shadowOf(this).onSeekBarChangeListener.onProgressChanged(this, to, true)
    }

    @Test
    fun videoDialogPlaysTheQueue() {
        val dialog = show(VideoPlayerDialog())
        val player = dialog.requireView().findViewById<PlayerView>(R.id.playerView).player as SimpleExoPlayer
        // The dialog opens on the stored position, 2, so it loads the last queue item.
        assertEquals(queue[2], player.item)
        advanceUntil("ready") { player.playbackState == Player.STATE_READY }
        // The same button toggles: the first click pauses, the second plays again.
        dialog.click(R.id.imgPlayPause)
        assertFalse(player.playWhenReady)
        dialog.click(R.id.imgPlayPause)
        assertTrue(player.playWhenReady)

        // From the last item, next wraps to the first, and previous from the first wraps back to
        // the last.
        dialog.click(R.id.imgNext)
        assertEquals(queue[0], player.item)
        dialog.click(R.id.imgPrevious)
        assertEquals(queue[2], player.item)
        // Left playing, the 20 s item ends and the player moves on to queue[0]; the stored
        // position follows it and reads 0.
        advanceUntil("the next item after the end") { player.item == queue[0] }
        assertEquals(0, SharedPrefHelper(app).position)

        advanceUntil("ready") { player.playbackState == Player.STATE_READY }
        // Dragging the bar to 12 000 puts the player at 12 000 ms, so the bar's progress is in
        // milliseconds.
        dialog.requireView().findViewById<SeekBar>(R.id.seekbarVideo).drag(12_000)
        assertEquals(12_000L, player.currentPosition)

        // Locking hides the controls and makes the dialog not cancelable; unlocking makes it
        // cancelable again.
        dialog.click(R.id.imgLockScreen)
        assertEquals(View.GONE, dialog.requireView().findViewById<View>(R.id.linearControls).visibility)
        assertFalse(shadowOf(dialog.dialog).isCancelable)
        dialog.click(R.id.imgUnlock)
        assertTrue(shadowOf(dialog.dialog).isCancelable)

        val host = dialog.requireActivity()
        // Full screen starts VideoPlayerActivity with last_position set to the current position,
        // 12 000 from the drag above.
        dialog.click(R.id.imgFullScreen)
        waitFor("the full-screen player") { shadowOf(host).peekNextStartedActivity() != null }
        val full = shadowOf(host).nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name, full.component!!.className)
        assertEquals(12_000L, full.getLongExtra("last_position", -1))

        // A second dialog is opened only to check that closing it releases its player, leaving it
        // idle.
        val second = show(VideoPlayerDialog())
        val secondPlayer = second.requireView().findViewById<PlayerView>(R.id.playerView).player!!
        second.click(R.id.imgClose)
        waitFor("the player released") { secondPlayer.playbackState == Player.STATE_IDLE }
    }

    /**
     * Sends two taps straight to the listener, each a down and an up 50 ms apart, the second tap
     * 100 ms after the first, all at the given x and height 100 and all with t as their down time.
     */
    private fun doubleTap(view: View, listener: View.OnTouchListener, x: Float) {
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to t, MotionEvent.ACTION_UP to t + 50, MotionEvent.ACTION_DOWN to t + 100, MotionEvent.ACTION_UP to t + 150)
            .forEach { (action, time) -> listener.onTouch(view, MotionEvent.obtain(t, time, action, x, 100f, 0)) }
    }

    @Test
    fun fullScreenPlayerControlsAndGestures() {
        SharedPrefHelper(app).position = 0
        // last_position 15 000 makes the activity start 15 s into queue[0], as position 0 was
        // stored just above.
        val controller = Robolectric.buildActivity(VideoPlayerActivity::class.java, Intent().putExtra("last_position", 15_000L)).setup()
        val activity = controller.get()
        val player = activity.findViewById<PlayerView>(R.id.playerView).player!!
        assertEquals(queue[0], player.item)
        player.playWhenReady = false
        advanceUntil("ready") { player.playbackState == Player.STATE_READY }
        // The position read here may differ a little from 15 000, so every later check is made
        // relative to it.
        val at = player.currentPosition
        assertTrue(at in 15_000L..16_000L)
        activity.findViewById<View>(R.id.imgVideoPlayPause).performClick()
        assertTrue(player.playWhenReady)
        activity.findViewById<View>(R.id.imgVideoPlayPause).performClick()
        assertFalse(player.playWhenReady)
        // Back ten seconds and then forward ten returns exactly to at, since the player stays
        // paused.
        activity.findViewById<View>(R.id.imgVideoTenSecBackward).performClick()
        assertEquals(at - 10_000, player.currentPosition)
        activity.findViewById<View>(R.id.imgVideoTenSecForward).performClick()
        assertEquals(at, player.currentPosition)

        val surface = activity.findViewById<View>(R.id.viewVideoController)
        val gestures = shadowOf(surface).onTouchListener as OnSwipeTouchListener
        val width = activity.resources.displayMetrics.widthPixels.toFloat()
        // A double tap at the left edge seeks back ten seconds; one at the right edge seeks
        // forward ten.
        doubleTap(surface, gestures, 1f)
        assertEquals(at - 10_000, player.currentPosition)
        doubleTap(surface, gestures, width - 1)
        assertEquals(at, player.currentPosition)

        val audio = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // From volume 5, one step up gives 6.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        gestures.adjustVolume(true)
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        // Brightness is set to 0.5 first, so one step down gives 0.49.
        activity.window.attributes = activity.window.attributes.apply { screenBrightness = 0.5f }
        gestures.adjustBrightness(-1)
        assertEquals(0.49f, activity.window.attributes.screenBrightness, 0.001f)
        // onVideoSeek takes an absolute position in ms: 8 000 puts the player at 8 s.
        gestures.onVideoSeek(8_000f, "")
        assertEquals(8_000L, player.currentPosition)

        // Mute sets the music stream to 0 and unmute brings back the 6 set above.
        activity.findViewById<View>(R.id.imgMuteUnMute).performClick()
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        activity.findViewById<View>(R.id.imgMuteUnMute).performClick()
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC))

        // Three presses cycle landscape, portrait, then sensor; each press's orientation and toast
        // are paired so both sequences are checked in order.
        val orientations = (1..3).map {
            activity.findViewById<View>(R.id.imgRotate).performClick()
            activity.requestedOrientation to ShadowToast.getTextOfLatestToast()
        }
        assertEquals(listOf(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_SENSOR), orientations.map { it.first })
        assertEquals(listOf(R.string.landscape_locked, R.string.portrait_locked, R.string.auto_rotate).map { activity.getString(it) }, orientations.map { it.second })

        // The queue position is 0 here, so previous wraps to the last item and next wraps back to
        // the first.
        activity.findViewById<View>(R.id.imgPrevious).performClick()
        assertEquals(queue[2], player.item)
        activity.findViewById<View>(R.id.imgNext).performClick()
        assertEquals(queue[0], player.item)

        // The more button opens a popup list; clicking its first entry must start an activity
        // sharing the current item.
        activity.findViewById<View>(R.id.imgVideoMore).performClick()
        (shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView).performItemClick(null, 0, 0)
        shadowOf(activity).nextStartedActivity.assertShares(queue[0])

        // While locked, back is ignored and the activity stays open; after unlocking, back
        // finishes it.
        activity.findViewById<View>(R.id.imgVideoLock).performClick()
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.findViewById<View>(R.id.imgUnlockVideo).performClick()
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun audioDialogPlaysPausesSeeksAndCloses() {
        // Every MediaPlayer source reports 60 s, so the one-byte file counts as a 60 s track.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        val song = File(app.getExternalFilesDir(null), "song.mp3").apply { writeText("x") }.path
        val dialog = show(AudioPlayingDialog(), Bundle().apply { putString("audio_path", song) })
        // The dialog's player is a private field, so it is read by reflection.
        val player = AudioPlayingDialog::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(dialog) as MediaPlayer
        // The device reports the prepared player to the listener the dialog sets after create().
        shadowOf(player).invokePreparedListener()
        assertTrue(player.isPlaying)
        assertEquals("song.mp3", dialog.requireView().findViewById<TextView>(R.id.lblDialogTitle).text)
        dialog.click(R.id.imgPlayPause)
        assertFalse(player.isPlaying)
        // Dragging to 20 000 of the 60 000 ms track leaves 40 s, shown as "- 00:40"; advanceUntil
        // lets time pass until the label shows it.
        dialog.requireView().findViewById<SeekBar>(R.id.seekbarAudio).drag(20_000)
        advanceUntil("the remaining time") { dialog.requireView().findViewById<TextView>(R.id.lblRemainTime).text == "- 00:40" }
        assertEquals(20_000, player.currentPosition)
        dialog.click(R.id.imgPlayPause)
        assertTrue(player.isPlaying)
        // OK closes the dialog; the wait accepts removal either in progress or already done.
        dialog.click(R.id.btnOk)
        waitFor("the dialog to close") { dialog.isRemoving || !dialog.isAdded }
    }

    @Test
    fun audioDialogClosesOnAFileItCannotPlay() {
        // Shown with no arguments and so no audio_path: the dialog must close itself and toast
        // cannot_play_file.
        val host = Robolectric.buildActivity(DownloadingActivity::class.java).setup().get()
        val dialog = AudioPlayingDialog()
        dialog.show(host.supportFragmentManager, "dialog")
        waitFor("the dialog to close") { dialog.isRemoving || !dialog.isAdded }
        assertEquals(app.getString(R.string.cannot_play_file), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun videoDialogCenterPlayAndLockHoldOnTheNextVideo() {
        val dialog = show(VideoPlayerDialog())
        val player = dialog.requireView().findViewById<PlayerView>(R.id.playerView).player!!
        advanceUntil("ready") { player.playbackState == Player.STATE_READY }
        // Paused with the play button, then resumed with the center button.
        dialog.click(R.id.imgPlayPause)
        dialog.click(R.id.imgCenterPlay)
        assertTrue(player.playWhenReady)
        // Locked on queue[2], the 20 s item plays through to queue[0]; 3 s after that item is
        // ready the controls must still be hidden.
        dialog.click(R.id.imgLockScreen)
        advanceUntil("the next video ready") { player.item == queue[0] && player.playbackState == Player.STATE_READY }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(View.GONE, dialog.requireView().findViewById<View>(R.id.linearControls).visibility)
    }

    @Test
    fun videoDialogPlaysOnWhenItsScreenReturns() {
        // The controller is kept so the host's lifecycle can be driven below.
        val host = Robolectric.buildActivity(DownloadingActivity::class.java).setup()
        val dialog = VideoPlayerDialog()
        dialog.show(host.get().supportFragmentManager, "dialog")
        waitFor("the dialog") { dialog.view != null }
        val view = dialog.requireView().findViewById<PlayerView>(R.id.playerView)
        advanceUntil("two seconds in") { view.player!!.currentPosition >= 2_000 }
        // Takes the host through pause, stop, start and resume, as leaving the screen and coming
        // back would; the player must play again from at least 2 s, not from 0.
        host.pause().stop().start().resume()
        advanceUntil("playing again") { view.player!!.isPlaying }
        assertTrue(view.player!!.currentPosition >= 2_000)
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun swipeSeeksByTheWidthInDp() {
        // Built at xhdpi, where density is 2, so widths in dp and pixels differ and mixing them up
        // would change the seek.
        val activity = Robolectric.buildActivity(VideoPlayerActivity::class.java).setup().get()
        val player = activity.findViewById<PlayerView>(R.id.playerView).player!!
        player.playWhenReady = false
        advanceUntil("ready") { player.playbackState == Player.STATE_READY }
        val gestures = shadowOf(activity.findViewById<View>(R.id.viewVideoController)).onTouchListener as OnSwipeTouchListener
        gestures.onBeforeTouch()
        val at = player.currentPosition
        // A move across a tenth of the width (in dp, as the listener measures moves) seeks 6 s.
        val widthDp = activity.resources.displayMetrics.run { widthPixels / density }
        // The seek method is private, so it is invoked by reflection with a rightward move of a
        // tenth of the width in dp.
        OnSwipeTouchListener::class.java.getDeclaredMethod("performPlayerSeekOperation", OnSwipeTouchListener.Direction::class.java, Float::class.javaPrimitiveType)
            .apply { isAccessible = true }.invoke(gestures, OnSwipeTouchListener.Direction.RIGHT, widthDp / 10)
        assertEquals(at + 6_000, player.currentPosition)
    }

    @Test
    fun imageDialogOpensAtTheTappedImageAndSteps() {
        val images = (1..3).map { File(app.getExternalFilesDir(null), "p$it.jpg").apply { writeText("x") }.path }
        // The paths go in as an array with index 1 selected, so the pager must open on the middle
        // image.
        val dialog = show(ImageDialog(), Bundle().apply {
            putSerializable("image_path_list", images.toTypedArray()); putSerializable("image_selected_position", 1)
        })
        val pager = dialog.requireView().findViewById<ViewPager>(R.id.viewPagerImages)
        assertEquals(1, pager.currentItem)
        // Stepping to the last image disables next; two steps back reach the first and disable
        // previous.
        dialog.click(R.id.imgNextImage)
        assertEquals(2, pager.currentItem)
        assertFalse(dialog.requireView().findViewById<View>(R.id.imgNextImage).isEnabled)
        dialog.click(R.id.imgPreviousImage)
        dialog.click(R.id.imgPreviousImage)
        assertEquals(0, pager.currentItem)
        assertFalse(dialog.requireView().findViewById<View>(R.id.imgPreviousImage).isEnabled)
    }

    /**
     * Starts the full-screen activity at the given position and returns the controller so its
     * lifecycle can be driven.
     */
    private fun fullScreen(from: Long) =
        Robolectric.buildActivity(VideoPlayerActivity::class.java, Intent().putExtra("last_position", from)).setup()

    @Test
    fun fullScreenPlayerLeftAndReturnedToPlaysOnWithoutPollingMeanwhile() {
        val controller = fullScreen(5_000L)
        val activity = controller.get()
        val view = activity.findViewById<PlayerView>(R.id.playerView)
        advanceUntil("ready") { view.player!!.playbackState == Player.STATE_READY }
        // Reads a private field of the activity by name through reflection.
        fun field(name: String) = VideoPlayerActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(activity)
        val handler = field("handler") as Handler
        val progress = field("videoProgress") as Runnable
        // After pause and stop, the progress runnable must no longer be queued on the handler, so
        // nothing polls progress while the screen is away.
        controller.pause().stop()
        assertFalse(handler.hasCallbacks(progress))
        // restart then resume, as returning to a stopped activity does; playback must go on from 5
        // s or later, not from 0.
        controller.restart().resume()
        advanceUntil("ready again") { view.player!!.playbackState == Player.STATE_READY }
        assertTrue(view.player!!.currentPosition >= 5_000L)
    }

    @Test
    fun fullScreenLockKeepsUnlockOnTheNextItemAndBrightnessStartsFromTheScreen() {
        SharedPrefHelper(app).position = 0
        // A system brightness of 102 on the 0 to 255 scale is 0.40, so one step up from the
        // screen's own value gives 0.41.
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 102)
        val activity = fullScreen(17_000L).get()
        val gestures = shadowOf(activity.findViewById<View>(R.id.viewVideoController)).onTouchListener as OnSwipeTouchListener
        gestures.adjustBrightness(1)
        assertEquals(0.41f, activity.window.attributes.screenBrightness, 0.001f)

        val player = activity.findViewById<PlayerView>(R.id.playerView).player!!
        advanceUntil("ready") { player.playbackState == Player.STATE_READY }
        // Locked 17 s into the 20 s queue[0]; the item ends soon after and playback moves on to
        // queue[1].
        activity.findViewById<View>(R.id.imgVideoLock).performClick()
        advanceUntil("the next item") { player.item == queue[1] && player.playbackState == Player.STATE_READY }
        // 3 s more pass after the new item is ready; the unlock button must still be showing, so
        // the lock held across the change of item.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.imgUnlockVideo).visibility)
    }
}
