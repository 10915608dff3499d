/*
 * Gives SimpleExoPlayer play and pause helpers that only flip playWhenReady, plus an isPlaying
 * property that combines that flag with the playback state.
 */
package com.alnoren.primebrowser.extenstions

import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer

fun SimpleExoPlayer.pause() {
    playWhenReady = false
}

fun SimpleExoPlayer.play() {
    playWhenReady = true
}

/**
 * Buffering while playWhenReady is set counts as playing. Ended and idle never do.
 */
val SimpleExoPlayer.isPlaying: Boolean
    get() = playbackState != Player.STATE_ENDED && playbackState != Player.STATE_IDLE && playWhenReady
