/*
 * Plays a queue of local video files, stored as paths in SharedPrefHelper, inside a transparent
 * full-width dialog with its own controls over an ExoPlayer PlayerView. onViewCreated reads the
 * current path, wires the controls to onClick or the seek bar listener, and builds the player.
 * Each time the player reports ready, fillData refreshes the labels, seek bar range and play
 * icons, and restarts two Handler jobs: a once-a-second progress updater and a delayed hide of the
 * controls. When a video ends, or next or previous is tapped, the stored queue position moves with
 * wraparound and the new file is prepared on the same player. onStop cancels both jobs and
 * releases the player, and onStart rebuilds it at the saved position.
 */
package com.alnoren.primebrowser.dialogs

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.ads.AdManger
import com.alnoren.primebrowser.extenstions.beGone
import com.alnoren.primebrowser.extenstions.beVisible
import com.alnoren.primebrowser.extenstions.getReadableDuration
import com.alnoren.primebrowser.extenstions.pause
import com.alnoren.primebrowser.extenstions.play
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import com.alnoren.primebrowser.ui.activities.VideoPlayerActivity
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackPreparer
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

import java.io.File

class VideoPlayerDialog : DialogFragment(), View.OnClickListener {

    /**
     * Handler() with no looper binds to the thread that constructs the dialog, so the progress and
     * hide runnables run there and can touch views.
     */
    private var handler = Handler()
    /**
     * Path of the file now playing, taken from the stored queue; getMediaSource builds its URI and
     * fillData shows its file name.
     */
    private lateinit var currentDownloadVideo: String
    private lateinit var dataSourceFactory: DefaultDataSourceFactory
    private lateinit var drmSessionManager: DrmSessionManager
    private lateinit var simplePlayer: SimpleExoPlayer
    private lateinit var sharedPrefHelper: SharedPrefHelper

    private lateinit var trackSelector: DefaultTrackSelector
    private lateinit var userAgent: String
    /**
     * While true the dialog is not cancelable and taps on the video area do not bring the controls
     * back.
     */
    private var isLocked = false
    /** Position at which onStop released the player, or -1 while it was never released. */
    private var releasedAt = -1L

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view is inflated without a parent; the window's size comes from the layout set in
        // onActivityCreated.
        return inflater.inflate(R.layout.dialog_video_player, null, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Order matters: getMediaSource, called from initSimpleExoPlayer, reads
        // currentDownloadVideo, and setCurrentVideo also creates the sharedPrefHelper that next
        // and previous use.
        setCurrentVideo()
        setListener()
        initSimpleExoPlayer()
    }

    override fun show(manager: FragmentManager, tag: String?) {
        try {
            // The transaction is committed with state loss allowed, so showing after the host has
            // saved its state does not throw; an exception from the transaction is caught and
            // ignored, and the dialog then simply does not appear.
            val ft: FragmentTransaction = manager.beginTransaction()
            ft.add(this, tag)
            ft.commitAllowingStateLoss()
        } catch (ignore: Exception) {
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (dialog != null) {
            val window = dialog!!.window
            if (window != null) {
                // The transparent background lets the layout's own shape show, and the width fills
                // the screen while the height wraps the content.
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT
                )
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Both jobs are cancelled first so neither runs against the player after release; the
        // position is read before release() for onStart to restore.
        handler.removeCallbacks(videoProgress)
        handler.removeCallbacks(hideControlsRunnable)
        releasedAt = simplePlayer.currentPosition
        simplePlayer.release()
    }

    override fun onStart() {
        super.onStart()
        // A dialog that comes back on screen gets a new player where the released one stopped.
        if (releasedAt >= 0) {
            initSimpleExoPlayer()
            simplePlayer.seekTo(releasedAt)
        }
    }

    private fun setCurrentVideo() {
        sharedPrefHelper = SharedPrefHelper(requireContext())
        val queue = sharedPrefHelper.queue
        // Expects the stored position to be a valid index into the stored queue.
        currentDownloadVideo = queue[sharedPrefHelper.position]
    }

    private fun setListener() {
        requireView().findViewById<ImageView>(R.id.imgLockScreen).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.imgPrevious).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.imgPlayPause).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.imgCenterPlay).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.imgNext).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.imgFullScreen).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.imgUnlock).setOnClickListener(this)
        requireView().findViewById<SeekBar>(R.id.seekbarVideo)
            .setOnSeekBarChangeListener(seekBarChangeListener)
        requireView().findViewById<View>(R.id.viewVideoController).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.imgClose).setOnClickListener(this)
    }

    private fun initSimpleExoPlayer() {
        // A new track selector and player are built on every call, so onStart can call this again
        // after onStop has released the previous player.
        trackSelector = DefaultTrackSelector(requireContext(), AdaptiveTrackSelection.Factory())
        simplePlayer =
            SimpleExoPlayer.Builder(
                requireContext(), DefaultRenderersFactory(requireContext())
                    .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)
            )
                .setTrackSelector(trackSelector)
                .build()
        // Passing true lets ExoPlayer handle audio focus for these attributes.
        simplePlayer.setAudioAttributes(AudioAttributes.DEFAULT, true)
        // With playWhenReady set, playback starts as soon as the source is ready, and stays set
        // when the next file is prepared after one ends.
        simplePlayer.playWhenReady = true
        simplePlayer.addListener(simplePlayerEventListener)
        requireView().findViewById<PlayerView>(R.id.playerView).player = simplePlayer
        requireView().findViewById<PlayerView>(R.id.playerView)
            .setPlaybackPreparer(PlaybackPreparer { })
        // Passing false for resetPosition and resetState keeps the current position and state,
        // unlike the one-argument prepare used by next and previous, which starts from the
        // beginning.
        simplePlayer.prepare(getMediaSource(), false, false)
    }

    private fun fillData() {
        requireView().findViewById<PlayerView>(R.id.playerView).keepScreenOn = true
        requireView().findViewById<TextView>(R.id.lblDialogSubtitle)
            .text = File(currentDownloadVideo).name
        requireView().findViewById<TextView>(R.id.lblTotalDuration).text =
            simplePlayer.duration.getReadableDuration()
        // Seek bar units are milliseconds: a 125000 ms video gives a max of 125000, matching the
        // positions that videoProgress writes and the seekTo in the seek bar listener.
        requireView().findViewById<SeekBar>(R.id.seekbarVideo).max = simplePlayer.duration.toInt()
        requireView().findViewById<TextView>(R.id.lblCurrentTime).text = "00:00"
        // isPlaying decides both icons, so the play button in the centre only shows while paused.
        if (simplePlayer.isPlaying) {
            requireView().findViewById<ImageView>(R.id.imgCenterPlay).beGone()
            requireView().findViewById<ImageView>(R.id.imgPlayPause)
                .setImageResource(R.drawable.pause)
        } else {
            requireView().findViewById<ImageView>(R.id.imgCenterPlay).beVisible()
            requireView().findViewById<ImageView>(R.id.imgPlayPause)
                .setImageResource(R.drawable.play)
        }
        // Ready comes again after seeks, rebuffering and the next video, so the pending updater
        // and hide are replaced instead of added to.
        handler.removeCallbacks(videoProgress)
        handler.removeCallbacks(hideControlsRunnable)
        handler.postDelayed(videoProgress, 1000)
        handler.postDelayed(hideControlsRunnable, 2000)
    }

    private fun prepareNext() {
        // Example: with a queue of 3 and position 2, position becomes 3, wraps to 0 and the first
        // file is prepared.
        var position = sharedPrefHelper.position + 1
        if (position >= sharedPrefHelper.queue.size) position = 0
        currentDownloadVideo = sharedPrefHelper.queue[position]
        sharedPrefHelper.position = position
        // The one-argument prepare resets position and state, so the new file plays from its
        // start; the ready callback then runs fillData for it.
        simplePlayer.prepare(getMediaSource())
    }

    private fun preparePrevious() {
        var position = sharedPrefHelper.position - 1
        // Example: at position 0 it becomes -1 and wraps to the last index, 2 for a queue of 3.
        if (position < 0) position = sharedPrefHelper.queue.size - 1
        currentDownloadVideo = sharedPrefHelper.queue[position]
        sharedPrefHelper.position = position
        simplePlayer.prepare(getMediaSource())
    }

    private fun toggleLockScreen() {
        isLocked = !isLocked
        if (isLocked) {
            // Making the dialog non-cancelable keeps back presses and outside taps from closing it
            // while locked.
            dialog?.setCancelable(false)
            requireView().findViewById<LinearLayout>(R.id.linearControls).beGone()
            requireView().findViewById<ImageView>(R.id.imgUnlock).beVisible()
        } else {
            dialog?.setCancelable(true)
            requireView().findViewById<LinearLayout>(R.id.linearControls).beVisible()
            requireView().findViewById<ImageView>(R.id.imgUnlock).beGone()
        }
    }

    private fun startFullScreenActivity() {
        dismissAllowingStateLoss()
        val intent = Intent(requireContext(), VideoPlayerActivity::class.java)
        // The current position goes in the "last_position" extra, and the intent is handed to
        // AdManger's interstitial call rather than started here.
        intent.putExtra("last_position", simplePlayer.currentPosition)
        AdManger.getInstance().showInterstitialAd(requireContext(), intent)
    }

    private fun togglePlayPause() {
        // Each branch also updates the icons and keepScreenOn, so the screen is held on only while
        // playing.
        if (simplePlayer.isPlaying) {
            simplePlayer.pause()
            requireView().findViewById<ImageView>(R.id.imgPlayPause)
                .setImageResource(R.drawable.play)
            requireView().findViewById<PlayerView>(R.id.playerView).keepScreenOn =
                false
            requireView().findViewById<ImageView>(R.id.imgCenterPlay).beVisible()
        } else {
            simplePlayer.play()
            requireView().findViewById<ImageView>(R.id.imgPlayPause)
                .setImageResource(R.drawable.pause)
            requireView().findViewById<PlayerView>(R.id.playerView).keepScreenOn =
                true
            requireView().findViewById<ImageView>(R.id.imgCenterPlay).beGone()
        }
    }

    private val videoProgress = object : Runnable {
        override fun run() {
            val position: Long = simplePlayer.currentPosition
            // The position in milliseconds goes straight into the seek bar, whose max fillData set
            // from the duration.
            requireView().findViewById<SeekBar>(R.id.seekbarVideo).progress = position.toInt()
            requireView().findViewById<TextView>(R.id.lblCurrentTime).text =
                position.getReadableDuration()
            // Reposting itself makes this a loop every 1000 ms that lasts until removeCallbacks
            // cancels it.
            handler.postDelayed(this, 1000)
        }
    }

    private fun hideShowControls() {
        // A tap toggles the controls between shown and gone; onClick skips this while locked.
        if (requireView().findViewById<LinearLayout>(R.id.linearControls).visibility == View.VISIBLE) {
            requireView().findViewById<LinearLayout>(R.id.linearControls).beGone()
        } else {
            requireView().findViewById<LinearLayout>(R.id.linearControls).beVisible()
        }
    }

    /**
     * This only hides the controls, so controls already hidden, for example while locked, stay
     * hidden when it fires.
     */
    private val hideControlsRunnable = Runnable { requireView().findViewById<LinearLayout>(R.id.linearControls).beGone() }

    override fun onClick(view: View?) {
        // The clicked view is compared with each control looked up again from the view tree; the
        // first match decides the action.
        if (view == requireView().findViewById<ImageView>(R.id.imgLockScreen)) {
            // Cancelling the pending hide stops it from firing right after an unlock that comes
            // within its delay and hiding the controls the unlock just showed.
            handler.removeCallbacks(hideControlsRunnable)
            toggleLockScreen()
        } else if (view == requireView().findViewById<ImageView>(R.id.imgPrevious)) {
            preparePrevious()
        } else if (view == requireView().findViewById<ImageView>(R.id.imgCenterPlay)) {
            togglePlayPause()
        } else if (view == requireView().findViewById<ImageView>(R.id.imgPlayPause)) {
            togglePlayPause()
        } else if (view == requireView().findViewById<ImageView>(R.id.imgNext)) {
            prepareNext()
        } else if (view == requireView().findViewById<ImageView>(R.id.imgFullScreen)) {
            startFullScreenActivity()
        } else if (view == requireView().findViewById<ImageView>(R.id.imgUnlock)) {
            toggleLockScreen()
        } else if (view == requireView().findViewById<View>(R.id.viewVideoController)) {
            if (isLocked)
                return
            hideShowControls()
        } else if (view == requireView().findViewById<ImageView>(R.id.imgClose)) {
            dismissAllowingStateLoss()
        }
    }

    private val seekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            // Only user drags seek; programmatic progress updates from videoProgress also fire
            // this callback and must not seek the player back.
            if (fromUser) {
                requireView().findViewById<TextView>(R.id.lblCurrentTime).text =
                    progress.toLong().getReadableDuration()
                simplePlayer.seekTo(requireView().findViewById<SeekBar>(R.id.seekbarVideo).progress.toLong())
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {
            // The updater stops while the thumb is dragged so it does not pull the thumb back to
            // the playing position.
            handler.removeCallbacks(videoProgress)
        }

        override fun onStopTrackingTouch(seekBar: SeekBar?) {
            // Resumes progress updates after 1 s, and hides the controls after 3 s.
            handler.removeCallbacks(videoProgress)
            handler.postDelayed(hideControlsRunnable, 3000)
            handler.postDelayed(videoProgress, 1000)
        }
    }

    private fun getMediaSource(): MediaSource {
        // "DownloaderIn" is passed as the application name for the user agent string.
        userAgent = Util.getUserAgent(requireContext(), "DownloaderIn")
        dataSourceFactory = DefaultDataSourceFactory(requireContext(), userAgent)
        // The dummy session manager gives sources no DRM, which local files do not need.
        drmSessionManager = DrmSessionManager.getDummyDrmSessionManager()
        return ProgressiveMediaSource.Factory(dataSourceFactory)
            .setDrmSessionManager(drmSessionManager)
            .createMediaSource(Uri.fromFile(File(currentDownloadVideo)))
    }

    private val simplePlayerEventListener = object : Player.EventListener {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            when (playbackState) {
                // STATE_READY comes again after seeks and buffering as well as for a new file, so
                // fillData runs many times per video.
                Player.STATE_READY -> fillData()
                // At the end of a video the next one in the queue is prepared, wrapping from the
                // last back to the first, so the queue plays on in a loop.
                Player.STATE_ENDED -> prepareNext()
            }
        }

        override fun onPlayerError(error: ExoPlaybackException) {
            super.onPlayerError(error)
        }
    }
}
