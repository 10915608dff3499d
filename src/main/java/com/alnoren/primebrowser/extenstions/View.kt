/*
 * Sets a View's visibility to GONE, INVISIBLE or VISIBLE through named calls. setVisible maps true
 * to VISIBLE and false to GONE, never to INVISIBLE.
 */
package com.alnoren.primebrowser.extenstions

import android.view.View

/**
 *
 * is used to hide the view.
 *
 */
fun View.beGone() {
    visibility = View.GONE
}

/**
 *
 *  is used to make visibility invisible.
 *
 */
fun View.beInvisible() {
    visibility = View.INVISIBLE
}

/**
 *
 * is used to make visibility for visible.
 */
fun View.beVisible() {
    visibility = View.VISIBLE
}

/**
 * False uses GONE rather than INVISIBLE, so the view also gives up its layout space.
 */
fun View.setVisible(visible: Boolean) {
    if (visible) beVisible() else beGone()
}
