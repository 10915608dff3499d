/*
 * Runs a full-screen, swipeable intro whose ViewPager treats page index 2 as the last page. The
 * single button moves forward one page, and on index 2 it leaves through gotoNextActivity. The
 * shared isFirstRun flag decides whether leaving opens MainActivity or only finishes.
 */
package com.alnoren.primebrowser.ui.activities

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.adapters.intro.IntroPageTransformer
import com.alnoren.primebrowser.adapters.intro.IntroPagerAdapter

class IntroActivity : AppCompatActivity() {

    companion object{
        /**
         * Process-wide flag that gotoNextActivity reads and clears; it is false again after every
         * process restart.
         */
        var isFirstRun = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);

        val viewPagerIntro = findViewById<ViewPager>(R.id.viewPagerIntro)
        val btnNext = findViewById<Button>(R.id.btnNext)

        viewPagerIntro.adapter = IntroPagerAdapter(supportFragmentManager)
        viewPagerIntro.setPageTransformer(false, IntroPageTransformer())
        viewPagerIntro.addOnPageChangeListener(object: ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                // position is the leftmost visible page. Swiping back from 2 to 1 restores "next"
                // as soon as the drag begins, while swiping forward from 1 keeps "next" until page
                // 2 settles.
                if (position == 2)
                    btnNext.setText(R.string.done)
                else
                    btnNext.setText(R.string.next)
            }

            override fun onPageSelected(position: Int) {
            }

        })

        btnNext.setOnClickListener {
            if(viewPagerIntro.currentItem == 2)
                gotoNextActivity()
            else
                viewPagerIntro.currentItem = viewPagerIntro.currentItem + 1
        }
    }


    override fun onStop() {
        super.onStop()
        // Finishing on every stop also drops the intro from the back stack once MainActivity has
        // been started.
        finish()
    }

    private fun gotoNextActivity() {
        if(isFirstRun) {
            // Clearing the flag first means a later intro visit in the same process only finishes.
            isFirstRun = false
            startActivity(Intent(this, MainActivity::class.java))
        }else finish()
    }
}
