/*
 * Plays one audio file, whose path comes from the "audio_path" argument, in a small dialog with a
 * play/pause button, a seek bar and a remaining-time label. onViewCreated creates the MediaPlayer
 * and then wires the views and player callbacks, so later steps assume the player exists. Once
 * prepared, fillData starts playback and schedules a one-second refresh loop. Dragging the seek
 * bar pauses that loop and seeks the player. onStop cancels the loop, releases the player and
 * closes the dialog, so the dialog only lives while it is visible.
 */
package com.alnoren.primebrowser.dialogs

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.extenstions.getReadableDuration
import java.io.File

class AudioPlayingDialog : DialogFragment(), View.OnClickListener {
    /**
     * Assigned by prepareMediaPlayer, possibly more than once; callers check isInitialized where
     * creation may have failed.
     */
    private lateinit var mediaPlayer: MediaPlayer
    /**
     * Created when the fragment is constructed, so posted runnables run on that thread's looper,
     * normally the UI thread.
     */
    private val handler = Handler()
    private lateinit var audioPath: String
    /**
     * Works with audioProgressRunnable so that timed refreshes don't fight the user's drag.
     */
    private val seekbarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            // Progress set by audioProgressRunnable arrives with fromUser false, so it never seeks
            // the player back.
            if (fromUser) {
                mediaPlayer.seekTo(progress)
                // Seek bar values are milliseconds; with duration 180000 and position 60000, the
                // label gets "- " plus the readable form of 120000.
                val remaining: Int = mediaPlayer.duration - mediaPlayer.currentPosition
                requireView().findViewById<TextView>(R.id.lblRemainTime).text =
                    "- " + remaining.toLong().getReadableDuration()
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {
            // Stops the timed refresh while the thumb is held so it cannot jump under the finger.
            handler.removeCallbacks(audioProgressRunnable)
        }

        override fun onStopTrackingTouch(seekBar: SeekBar?) {
            // Restarts the refresh one second after release; the drag itself already set label and
            // position.
            handler.postDelayed(audioProgressRunnable, 1000)
        }
    }
    // Refreshes the remaining time and seek bar once per second while playing
    private val audioProgressRunnable = object : Runnable {
        override fun run() {
            val remaining: Int = mediaPlayer.duration - mediaPlayer.currentPosition
            requireView().findViewById<TextView>(R.id.lblRemainTime).text =
                "- " + remaining.toLong().getReadableDuration()
            requireView().findViewById<SeekBar>(R.id.seekbarAudio).progress =
                mediaPlayer.currentPosition
            // Reposts itself indefinitely; only removeCallbacks in onStartTrackingTouch and onStop
            // end the loop.
            handler.postDelayed(this, 1000)
        }
    }
    private val onPreparedListener = object : MediaPlayer.OnPreparedListener {
        override fun onPrepared(player: MediaPlayer?) {
            fillData()
        }
    }
    private val onCompletionListener = object : MediaPlayer.OnCompletionListener {
        override fun onCompletion(player: MediaPlayer?) {
            // Replaces the finished player with a new one created from the same audioPath.
            prepareMediaPlayer()
        }
    }
    private val onErrorListener = object : MediaPlayer.OnErrorListener {
        override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
            // Returning false tells MediaPlayer the error was not handled, which makes it call the
            // completion listener next.
            return false
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated without a parent; the window size is set later in onActivityCreated.
        return inflater.inflate(R.layout.dialog_audio_playing, null, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing argument leaves an empty path, which prepareMediaPlayer turns into the error
        // toast and dismissal.
        audioPath = arguments?.getString("audio_path") ?: ""
        initControls()
        // Must come before setListener, which reads the lateinit mediaPlayer; when no player could
        // be made the dialog is already closing and nothing is wired.
        prepareMediaPlayer()
        if (::mediaPlayer.isInitialized) setListener()
    }

    // Commits allowing state loss so showing never fails after the state was saved
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val ft = manager.beginTransaction()
            ft.add(this, tag)
            ft.commitAllowingStateLoss()
        } catch (e: java.lang.Exception) {
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Gives a transparent, full-width, content-height window so the layout's own background
        // shows.
        val dialog: Dialog? = dialog
        if (dialog != null) {
            dialog.window?.apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
        }
    }

    private fun initControls() {

    }

    override fun onClick(view: View?) {
        // Matches by view identity against the views looked up in the current layout.
        if (view == requireView().findViewById<ImageView>(R.id.imgPlayPause)) {
            togglePlayPause()
        } else if (view == requireView().findViewById<Button>(R.id.btnOk)) {
            dismissAllowingStateLoss()
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
        // Cancel the loop before release, or the runnable would query a released player.
        handler.removeCallbacks(audioProgressRunnable)
        if (::mediaPlayer.isInitialized) {
            mediaPlayer.stop()
            mediaPlayer.release()
        }
        dismissAllowingStateLoss()
    }

    private fun prepareMediaPlayer() {
        // create returns null for an empty path or a file it cannot play; the user is told and the
        // dialog closes.
        mediaPlayer = MediaPlayer.create(requireContext(), Uri.parse(audioPath)) ?: run {
            // The early return leaves mediaPlayer unassigned on first use, which the isInitialized
            // checks rely on.
            Toast.makeText(requireContext(), R.string.cannot_play_file, Toast.LENGTH_SHORT).show()
            dismissAllowingStateLoss()
            return
        }
    }

    private fun setListener() {
        requireView().findViewById<ImageView>(R.id.imgPlayPause).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnOk).setOnClickListener(this)
        requireView().findViewById<SeekBar>(R.id.seekbarAudio)
            .setOnSeekBarChangeListener(seekbarChangeListener)
        // Player callbacks are attached only to the player that exists when setListener runs.
        mediaPlayer.setOnPreparedListener(onPreparedListener)
        mediaPlayer.setOnErrorListener(onErrorListener)
        mediaPlayer.setOnCompletionListener(onCompletionListener)
    }

    private fun fillData() {
        // Playback starts as soon as preparation is reported, with the icon set to pause to match.
        mediaPlayer.start()
        // Title shows only the last path segment, e.g. "/music/song.mp3" becomes "song.mp3".
        requireView().findViewById<TextView>(R.id.lblDialogTitle).text = File(audioPath).name
        // Range is the track length in milliseconds, the same unit the refresh loop writes as
        // progress.
        requireView().findViewById<SeekBar>(R.id.seekbarAudio).max = mediaPlayer.duration
        requireView().findViewById<ImageView>(R.id.imgPlayPause).setImageResource(R.drawable.pause)
        handler.postDelayed(audioProgressRunnable, 1000)
    }

    private fun togglePlayPause() {
        // Exceptions from the player are printed and the icon is left unchanged.
        try {
            if (mediaPlayer.isPlaying) {
                mediaPlayer.pause()
                requireView().findViewById<ImageView>(R.id.imgPlayPause)
                    .setImageResource(R.drawable.play)
            } else {
                mediaPlayer.start()
                requireView().findViewById<ImageView>(R.id.imgPlayPause)
                    .setImageResource(R.drawable.pause)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
