/*
 * Shows one intro page, choosing its layout from a page index read from the fragment arguments in
 * onCreate, then tagging the inflated view with that index.
 */
package com.alnoren.primebrowser.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.objects.Constants

class IntroFragment : Fragment() {

    private var page = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        page = arguments?.getInt(Constants.INTRO_PAGE) ?: 0
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Missing arguments give page 0; any index outside 0 to 2, e.g. 5, falls back to the first
        // layout.
        val layoutResId = when (page) {
            0 -> R.layout.fragment_intro_one
            1 -> R.layout.fragment_intro_two
            2 -> R.layout.fragment_intro_three
            else -> R.layout.fragment_intro_one
        }

        val rootView = inflater.inflate(layoutResId, container, false)
        rootView.tag = page
        return rootView
    }
}
