/*
 * Plays a queue of local video files full-screen with ExoPlayer. The user controls it with
 * on-screen buttons and with tap, swipe, double-tap and pinch gestures. SharedPrefHelper holds the
 * queue and the current index. onCreate reads the index and builds the player, and the next and
 * previous steps move the index with wrap-around and prepare the same player again. When the
 * player reports READY, fillData sizes the seek bar and starts a one-second progress runnable on
 * the shared handler, and ENDED moves on to the next item. onStop saves the position and releases
 * the player, and onRestart builds a new player that resumes from the saved position.
 */
package com.alnoren.primebrowser.ui.activities

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.SeekBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.FileProvider

import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.extenstions.beGone
import com.alnoren.primebrowser.extenstions.beVisible
import com.alnoren.primebrowser.extenstions.getReadableDuration
import com.alnoren.primebrowser.extenstions.pause
import com.alnoren.primebrowser.extenstions.play
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import com.alnoren.primebrowser.interfaces.OnSwipeTouchListener
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.drm.ExoMediaCrypto
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import kotlinx.android.synthetic.main.activity_video_player.*

import java.io.File
import kotlin.math.abs
import kotlin.math.round

/**
 * The activity is its own click listener, so one onClick dispatches every control button by
 * comparing the clicked view against each one.
 */
class VideoPlayerActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Three things share this handler: the progress runnable, the delayed hide of the controls and
     * the delayed hide of the brightness and volume overlays. It is created with the activity, so
     * its posts run on the main thread.
     */
    private var handler = Handler()

    private lateinit var sharedPrefHelper: SharedPrefHelper

    /**
     * The path of the file now playing. The title, the share URI and getMediaSource all read it,
     * so it must be set before any of them run.
     */
    private lateinit var currentVideo: String

    /**
     * A new player is built by each call to initSimpleExoPlayer, that is, in onCreate and
     * onRestart. The previous player is released in onStop.
     */
    private lateinit var simplePlayer: SimpleExoPlayer
    private lateinit var trackSelector: DefaultTrackSelector
    private lateinit var userAgent: String
    private lateinit var dataSourceFactory: DefaultDataSourceFactory

    /**
     * The playback position in milliseconds. It starts from the "last_position" intent extra (0 if
     * that extra is absent), is overwritten in onStop, and is applied by seekTo before the next
     * prepare.
     */
    private var lastPosition = 0L

    private lateinit var drmSessionManager: DrmSessionManager

    /**
     * While this is true, back presses and every gesture that acts are ignored, and only the
     * unlock button is shown.
     */
    private var isLocked = false
    private var isMuted = false
    /**
     * The music stream volume index saved at mute time. It only has meaning while isMuted is true.
     */
    private var initialVolume = 0

    // 0 = auto rotate, 1 = landscape locked, 2 = portrait locked
    private var currentOrientation = 0

    /**
     * Kept as one field so that hideControlsForLockScreen can remove exactly this pending
     * callback.
     */
    private var hideAllControlsRunnable = Runnable { hideAllControls() }

    /**
     * The progress is in milliseconds because fillData sets max to the duration. Dragging only
     * previews the target time. The actual seek happens once, on release.
     */
    private val seekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            if (fromUser) {
                relVolumeBrightness.beVisible()
                val currentPosition = simplePlayer.currentPosition
                val seekTime = progress.toLong()
                // Example: at 60000 ms, dragging to 50000 gives -10000, so the title shows the
                // target followed by "-" and the readable 10 seconds.
                val difference = seekTime - currentPosition
                val differenceText = if (difference > 0L)
                    "+" + difference.getReadableDuration()
                else
                    "-" + abs(difference).getReadableDuration()
                lblVolumeBrightnessTitle.text = seekTime.getReadableDuration() + " [" + differenceText + "]"
                lblVideoCurrentDuration.text = seekTime.getReadableDuration()
                showControls()
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {
            showControls()
        }

        // Seeks to wherever the thumb was released, hides the preview overlay and starts the
        // two-second countdown to hide the controls.
        override fun onStopTrackingTouch(seekBar: SeekBar?) {
            simplePlayer.seekTo(seekbarVideo.progress.toLong())
            relVolumeBrightness.beGone()
            hideControlsWithDelay()
        }
    }

    /**
     * READY also fires after seeks and rebuffering, so fillData can run many times for one item.
     * Because prepareNextMedia wraps around, ENDED makes the queue loop.
     */
    private val simplePlayerEventListener = object : Player.EventListener {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            when (playbackState) {
                Player.STATE_READY -> fillData()
                Player.STATE_ENDED -> prepareNextMedia()
            }
        }
    }

    /**
     * The gesture listener for the video overlay. Each handler that acts returns early while the
     * screen is locked.
     */
    private val swipeTouchListener = object : OnSwipeTouchListener() {
        override fun onBeforeTouch() {
            // Copies the player's position and duration into the listener's own properties before
            // the gesture is handled.
            currentPosition = simplePlayer.currentPosition
            duration = simplePlayer.duration
        }

        override fun onAfterTouch() {
            hideBrightnessVolumeSeek()
        }

        override fun onClick() {
            if (isLocked)
                return
            // The header's visibility is used to tell whether the controls are showing, so a tap
            // toggles them.
            if (relVideoHeader.visibility == View.VISIBLE)
                hideAllControls()
            else
                showControls()
        }

        override fun adjustVolume(isRaise: Boolean) {
            if (isLocked)
                return
            // Moves the music stream by one step. A flags value of 0 means the system volume panel
            // is not shown, and this overlay takes its place.
            getAudioManager().adjustStreamVolume(
                AudioManager.STREAM_MUSIC,
                if (isRaise) AudioManager.ADJUST_RAISE else AudioManager.ADJUST_LOWER,
                0
            )
            // Example: after the step the stream is at 7 of a maximum of 15, giving 46.67, which
            // toInt shows as 46%.
            val volumePercent = getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC).toDouble() /
                    getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 100
            linearVolume.beVisible()
            val volume = volumePercent.toInt()
            seekbarVolume.progress = volume
            lblVolume.text = "$volume%"
        }

        override fun adjustBrightness(brightnessStep: Int) {
            if (isLocked)
                return
            // The window starts without its own value (-1); the screen's setting, 0–255, is the
            // starting point then.
            val screenBrightness = window?.attributes?.screenBrightness?.takeIf { it >= 0f }
                ?: Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128) / 255f
            // Example: a window brightness of 0.5 becomes 50; a step of -60 gives -10, which is
            // clamped to 0.
            var brightness = round(screenBrightness * 100f).toInt() + brightnessStep
            if (brightness < 0)
                brightness = 0
            else if (brightness > 100)
                brightness = 100
            linearBrightness.beVisible()
            seekbarBrightness.progress = brightness
            lblBrightness.text = "$brightness%"
            val layoutParams = window?.attributes
            // Writing the attributes back applies the new brightness to this window only. The
            // system brightness setting is left unchanged.
            layoutParams?.screenBrightness = brightness.toFloat() / 100
            window?.attributes = layoutParams
        }

        // Seeks straight to finalTime, truncated to whole milliseconds, and shows the label text
        // supplied by the listener.
        override fun onVideoSeek(finalTime: Float, progressText: String) {
            if (isLocked)
                return
            relVolumeBrightness.beVisible()
            lblVolumeBrightnessTitle.text = progressText
            simplePlayer.seekTo(finalTime.toLong())
        }

        override fun onDoubleClickBackward() {
            if (isLocked)
                return
            // Double tap jumps 10 s, as the on-screen buttons do.
            val seekTime = simplePlayer.currentPosition - 10000
            if (seekTime <= 0L)
                simplePlayer.seekTo(0)
            else
                simplePlayer.seekTo(seekTime)
        }

        override fun onDoubleClickForward() {
            if (isLocked)
                return
            // Example: at 95000 ms in a 100000 ms video, the target 105000 is clamped to 100000.
            val seekTime = simplePlayer.currentPosition + 10000
            if (seekTime >= simplePlayer.duration)
                simplePlayer.seekTo(simplePlayer.duration)
            else
                simplePlayer.seekTo(seekTime)
        }

        override fun onPlayPause() {
            if (isLocked)
                return
            togglePlayPause()
        }

        // Scales the whole PlayerView. The scale stays in place until the next pinch sets it
        // again.
        override fun onZoom(scaleFactor: Float) {
            if (isLocked)
                return
            playerView.scaleX = scaleFactor
            playerView.scaleY = scaleFactor
        }
    }

    private val videoProgress = object : Runnable {
        override fun run() {
            lblVideoCurrentDuration.text = simplePlayer.currentPosition.getReadableDuration()
            seekbarVideo.progress = simplePlayer.currentPosition.toInt()
            // Reposts itself every second, so it runs until its callbacks are removed from the
            // handler, which onStop does.
            handler.postDelayed(this, 1000)
        }
    }

    /**
     * setCurrentVideo must run before initSimpleExoPlayer, because getMediaSource reads
     * currentVideo and the sharedPrefHelper that setCurrentVideo creates. The listener gets its
     * context before setListener attaches it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_player)
        lastPosition = intent.getLongExtra("last_position",0)

        initialScreenLayout()
        setCurrentVideo()
        setValueToSwipeGesture()
        setListener()

        initSimpleExoPlayer()

    }

    override fun onStop() {
        super.onStop()
        // Releasing frees the decoders and audio focus once the activity is no longer visible; a
        // released player can't be prepared again, so onRestart builds a new one at this position.
        handler.removeCallbacks(videoProgress)
        lastPosition = simplePlayer.currentPosition
        simplePlayer.release()
    }

    /**
     * onRestart only follows onStop, so it rebuilds the player released there. The first start is
     * handled by onCreate.
     */
    override fun onRestart() {
        super.onRestart()
        initSimpleExoPlayer()
    }

    /**
     * While locked, back is swallowed. The imgBack button also goes through here, so it is blocked
     * the same way.
     */
    override fun onBackPressed() {
        if (!isLocked)
            super.onBackPressed()
    }

    override fun onClick(view: View?) {
        if (view == imgBack) {
            onBackPressed()
        } else if (view == imgVideoMore) {
            showVideoMorePopUpMenu()
        } else if (view == imgVideoLock) {
            toggleScreenLock()
        } else if (view == imgVideoTenSecBackward) {
            backTenSec()
        } else if (view == imgPrevious) {
            preparePreviousMedia()
        } else if (view == imgVideoPlayPause) {
            togglePlayPause()
        } else if (view == imgNext) {
            prepareNextMedia()
        } else if (view == imgVideoTenSecForward) {
            skipTenSec()
        } else if (view == imgUnlockVideo) {
            toggleScreenLock()
        } else if (view == imgRotate) {
            rotateScreen()
        } else if (view == imgMuteUnMute) {
            toggleVideoSound()
        }
    }

    /**
     * SENSOR orientation matches currentOrientation 0. The flags hide the status and navigation
     * bars and lay the content out behind them. On API 28 and above, SHORT_EDGES also lets the
     * video draw into the display cutout area.
     */
    private fun initialScreenLayout() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_IMMERSIVE
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val lp = window.attributes
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = lp
        }
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
    }


    /**
     * Creates the helper that the next and previous steps use later, and picks the queue entry at
     * the stored index.
     */
    private fun setCurrentVideo() {
        sharedPrefHelper = SharedPrefHelper(this)
        val listOfVideo = sharedPrefHelper.queue
        currentVideo = listOfVideo[sharedPrefHelper.position]
    }

    private fun setValueToSwipeGesture() {
        swipeTouchListener.context = this
        swipeTouchListener.initScaleListener()
    }

    /**
     * Gestures are handled on viewVideoController, the overlay above the video, and not on the
     * PlayerView itself.
     */
    private fun setListener() {
        imgBack.setOnClickListener(this)
        imgVideoLock.setOnClickListener(this)
        imgVideoMore.setOnClickListener(this)
        imgUnlockVideo.setOnClickListener(this)
        imgVideoPlayPause.setOnClickListener(this)
        imgVideoTenSecForward.setOnClickListener(this)
        imgVideoTenSecBackward.setOnClickListener(this)
        imgMuteUnMute.setOnClickListener(this)
        imgRotate.setOnClickListener(this)
        imgPrevious.setOnClickListener(this)
        imgNext.setOnClickListener(this)
        seekbarVideo.setOnSeekBarChangeListener(seekBarChangeListener)
        viewVideoController.setOnTouchListener(swipeTouchListener)
    }

    /**
     * Sizes the seek bar to the duration in milliseconds, resets the time label and matches the
     * play/pause icon to the player's real state.
     */
    private fun fillData() {
        playerView.keepScreenOn = true
        lblCurrentVideoName.text = File(currentVideo).name
        lblVideoTotalDuration.text = simplePlayer.duration.getReadableDuration()
        seekbarVideo.max = simplePlayer.duration.toInt()
        lblVideoCurrentDuration.text = "00:00"
        if (simplePlayer.isPlaying)
            imgVideoPlayPause.setImageResource(R.drawable.pause)

        else
            imgVideoPlayPause.setImageResource(R.drawable.play)

        //register progress update; READY comes again after seeks and rebuffers, so any earlier
        //one is replaced rather than run beside it
        handler.removeCallbacks(videoProgress)
        handler.postDelayed(videoProgress, 1000)
        //set hide delay, but not while locked: hiding all would take the unlock button too
        if (!isLocked) hideControlsWithDelay()
    }

    /**
     * Extension renderers are turned off, so only the built-in decoders are used. Passing true to
     * setAudioAttributes lets the player manage audio focus. playWhenReady makes playback start as
     * soon as READY is reached. The seekTo placed before prepare, together with resetPosition set
     * to false, is what makes a restart resume from lastPosition.
     */
    private fun initSimpleExoPlayer() {
        trackSelector = DefaultTrackSelector(this, AdaptiveTrackSelection.Factory())
        val defaultRendererFactory = DefaultRenderersFactory(this)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)
        simplePlayer = SimpleExoPlayer.Builder(this, defaultRendererFactory).setTrackSelector(trackSelector).build()
        simplePlayer.setAudioAttributes(AudioAttributes.DEFAULT, true)
        simplePlayer.playWhenReady = true
        simplePlayer.addListener(simplePlayerEventListener)
        simplePlayer.seekTo(lastPosition)
        playerView.player = simplePlayer

        // media is prepared explicitly below, so the view's preparer does nothing
        findViewById<PlayerView>(R.id.playerView).setPlaybackPreparer { }
        // The two false arguments keep the earlier seek and the player's current state instead of
        // resetting them.
        simplePlayer.prepare(getMediaSource(), false, false)
    }

    /**
     * Wraps to the end: at index 0 in a queue of 5, it moves to index 4. The one-argument prepare
     * resets position and state, so the new item starts from its beginning.
     */
    private fun preparePreviousMedia() {

        var previousPosition = sharedPrefHelper.position - 1
        if (previousPosition < 0)
            previousPosition = sharedPrefHelper.queue.size - 1
        currentVideo = sharedPrefHelper.queue[previousPosition]
        sharedPrefHelper.position = previousPosition
        simplePlayer.prepare(getMediaSource())
    }

    /**
     * Screen-on is kept only while playing, so a paused video lets the display time out.
     */
    private fun togglePlayPause() {
        if (simplePlayer.isPlaying) {
            simplePlayer.pause()
            imgVideoPlayPause.setImageResource(R.drawable.play)
            playerView.keepScreenOn = false

        } else {
            simplePlayer.play()
            imgVideoPlayPause.setImageResource(R.drawable.pause)
            playerView.keepScreenOn = true
        }
    }

    private fun pauseVideo() {
        simplePlayer.pause()
        imgVideoPlayPause.setImageResource(R.drawable.play)

    }

    /**
     * Wraps to the start: from the last index it moves to 0. This same method also runs when
     * playback ends.
     */
    private fun prepareNextMedia() {
        var nextPosition = sharedPrefHelper.position + 1
        if (nextPosition >= sharedPrefHelper.queue.size)
            nextPosition = 0
        currentVideo = sharedPrefHelper.queue[nextPosition]
        sharedPrefHelper.position = nextPosition
        simplePlayer.prepare(getMediaSource())
    }

    /**
     * Example: at 95000 ms of 100000, the target is clamped to the duration instead of 105000.
     */
    private fun skipTenSec() {
        val seekTime = simplePlayer.currentPosition + 10000
        if (seekTime >= simplePlayer.duration)
            simplePlayer.seekTo(simplePlayer.duration)
        else
            simplePlayer.seekTo(seekTime)
    }

    /**
     * Example: at 4000 ms, the target of -6000 is clamped to 0.
     */
    private fun backTenSec() {
        val seekTime = simplePlayer.currentPosition - 10000
        if (seekTime <= 0L)
            simplePlayer.seekTo(0)
        else
            simplePlayer.seekTo(seekTime)
    }

    /**
     * Shows the controls but does not schedule their hiding; the callers decide whether to. The
     * unlock button is hidden here because it only belongs to the locked layout.
     */
    private fun showControls() {
        relVideoHeader.beVisible()
        relVideoMoreControls.beVisible()
        imgUnlockVideo.beGone()
        imgMuteUnMute.beVisible()
        linearPlayPause.beVisible()
    }

    private fun hideAllControls() {
        relVideoHeader.beGone()
        linearPlayPause.beGone()
        relVideoMoreControls.beGone()
        imgUnlockVideo.beGone()
        imgMuteUnMute.beGone()
    }

    /**
     * Each call posts the same runnable again, and each post runs on its own, two seconds after it
     * was made.
     */
    private fun hideControlsWithDelay() {
        handler.postDelayed(hideAllControlsRunnable, 2000)
    }

    /**
     * Locking drops the pending hide and leaves only the unlock button. Unlocking brings the
     * controls back without a timed hide.
     */
    private fun toggleScreenLock() {
        isLocked = !isLocked
        if (isLocked) {
            hideControlsForLockScreen()
            Toast.makeText(this, R.string.screen_locked, Toast.LENGTH_SHORT).show()
        } else {
            showControls()
            Toast.makeText(this, R.string.screen_unlocked, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Only the share item is acted on. Returning false leaves the click unconsumed by this
     * listener.
     */
    private fun showVideoMorePopUpMenu() {
        val popupMenu = PopupMenu(this, imgVideoMore)
        popupMenu.menuInflater.inflate(R.menu.playing_video_toolbar, popupMenu.menu)
        popupMenu.setOnMenuItemClickListener {
            if (it.itemId == R.id.action_share)
                shareVideo()
            false
        }
        popupMenu.show()
    }

    /**
     * Turns the file path into a content URI through the FileProvider authority given here, which
     * has to match a provider declared in the manifest. The intent is started directly, without a
     * chooser.
     */
    private fun shareVideo() {
        val uri = FileProvider.getUriForFile(this, "com.alnoren.primebrowser.fileprovider", File(currentVideo))
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "video")
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
        shareIntent.type = "video/*"
        startActivity(shareIntent)
    }

    // cycles auto rotate -> landscape locked -> portrait locked -> auto rotate
    private fun rotateScreen() {
        when (currentOrientation) {
            0 -> {
                currentOrientation = 1
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                imgRotate.setImageResource(R.drawable.ic_landscape_locked)
                Toast.makeText(this, R.string.landscape_locked, Toast.LENGTH_SHORT).show()
            }
            1 -> {
                currentOrientation = 2
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                imgRotate.setImageResource(R.drawable.ic_portrait_locked)
                Toast.makeText(this, R.string.portrait_locked, Toast.LENGTH_SHORT).show()
            }
            2 -> {
                currentOrientation = 0
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
                imgRotate.setImageResource(R.drawable.ic_auto_rotate)
                Toast.makeText(this, R.string.auto_rotate, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Changes the device's music stream volume, which every app uses, and not the player's own
     * volume. Unmuting restores the index saved when muting.
     */
    private fun toggleVideoSound() {
        isMuted = !isMuted
        if (isMuted) {
            // remember the volume so unmuting can restore it
            initialVolume = getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC)
            getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
            imgMuteUnMute.setImageResource(R.drawable.ic_mute)
        } else {
            getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, initialVolume, 0)
            imgMuteUnMute.setImageResource(R.drawable.ic_unmute)
        }
    }

    /**
     * Removes the pending hide first, because hideAllControls would also hide the unlock button
     * shown here.
     */
    private fun hideControlsForLockScreen() {
        handler.removeCallbacks(hideAllControlsRunnable)
        relVideoHeader.beGone()
        relVideoMoreControls.beGone()
        linearPlayPause.beGone()
        imgMuteUnMute.beGone()
        imgUnlockVideo.beVisible()
    }

    /**
     * Hides the brightness, volume and seek overlays 1.5 s after a gesture. Each call posts a new
     * anonymous runnable, so none can later be removed on its own.
     */
    private fun hideBrightnessVolumeSeek() {
        handler.postDelayed(object : Runnable {
            override fun run() {
                linearBrightness.beGone()
                linearVolume.beGone()
                relVolumeBrightness.beGone()
            }
        }, 1500)
    }

    /**
     * Uses the application context, so the AudioManager does not hold onto this activity.
     */
    private fun getAudioManager(): AudioManager {
        return applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    /**
     * Builds a new data source factory each time. It uses a no-op DRM session manager because the
     * sources are plain local files, and reads the file path from currentVideo.
     */
    private fun getMediaSource(): MediaSource {
        userAgent = Util.getUserAgent(this@VideoPlayerActivity, "DownloaderIn")
        dataSourceFactory = DefaultDataSourceFactory(this@VideoPlayerActivity, userAgent)
        drmSessionManager = DrmSessionManager.getDummyDrmSessionManager()

        return ProgressiveMediaSource.Factory(dataSourceFactory).setDrmSessionManager(drmSessionManager)
            .createMediaSource(Uri.fromFile(File(currentVideo)))
    }

}
