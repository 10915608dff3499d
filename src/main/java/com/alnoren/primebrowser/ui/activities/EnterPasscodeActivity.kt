/*
 * Runs a four-digit passcode keypad that, depending on a shared mode value, unlocks the private
 * folder, sets a new passcode in two matching rounds, or checks the current passcode before
 * letting it be changed. Digit taps append the tapped view's tag to a buffer and raise a counter,
 * backspace undoes both, and every change redraws four bullet images from the counter. When the
 * counter reaches four, checkPasscode compares the buffer with the value kept in SharedPrefHelper
 * or with the first entry. It then moves on, switches mode, or clears the buffers and shows a
 * message.
 */
package com.alnoren.primebrowser.ui.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.helpers.SharedPrefHelper

class EnterPasscodeActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * passCodeMode selects the flow: 0 unlock, 1 choose new, 2 re-enter new, 3 verify current
     * before changing. Because it lives in the companion object it is shared by every instance,
     * and whatever value checkPasscode leaves in it stays after this activity finishes.
     */
    companion object {
        var passCodeMode: Int = 0
    }

    /**
     * Counts the digits typed in the current round; checkPasscode acts only when it equals four
     * and sets it back to zero whenever a round restarts.
     */
    private var passCodeCount: Int = 0
    private lateinit var sharedPrefHelper: SharedPrefHelper
    /**
     * enteredPassCode holds the digits for modes 0, 1 and 3, and keeps the first choice while mode
     * 2 fills reEnteredPassCode.
     */
    private var enteredPassCode = ""
    private var reEnteredPassCode = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_enter_passcode)
        // Listeners are attached before sharedPrefHelper exists, which works because clicks are
        // only delivered after onCreate returns.
        setListener()
        initControls()
        fillData()
    }

    override fun onClick(view: View?) {
        // Only the backspace container is routed here; the digit keys use onPasscodeNumberClick
        // instead.
        if (view == findViewById<RelativeLayout>(R.id.relBackSpace)) {
            removeLastCharFromPin()
        }
    }

    /**
     * Finishing on stop means that leaving the screen, for example by starting
     * PrivateFolderActivity, ends this instance, so a later visit starts with empty buffers.
     */
    override fun onStop() {
        super.onStop()
        finish()
    }

    //Set Listener
    private fun setListener() {
        findViewById<RelativeLayout>(R.id.relBackSpace).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relPasscode0).setOnClickListener(
                onPasscodeNumberClick)
        findViewById<RelativeLayout>(R.id.relPasscode1).setOnClickListener(
                onPasscodeNumberClick)
        findViewById<RelativeLayout>(R.id.relPasscode2).setOnClickListener(
                onPasscodeNumberClick)
        findViewById<RelativeLayout>(R.id.relPasscode3).setOnClickListener(
                onPasscodeNumberClick)
        findViewById<RelativeLayout>(R.id.relPasscode4).setOnClickListener(
                onPasscodeNumberClick)
        findViewById<RelativeLayout>(R.id.relPasscode5).setOnClickListener(
                onPasscodeNumberClick)
        findViewById<RelativeLayout>(R.id.relPasscode6).setOnClickListener(
                onPasscodeNumberClick)
        findViewById<RelativeLayout>(R.id.relPasscode7).setOnClickListener(
                onPasscodeNumberClick)
        findViewById<RelativeLayout>(R.id.relPasscode8).setOnClickListener(
                onPasscodeNumberClick)
        findViewById<RelativeLayout>(R.id.relPasscode9).setOnClickListener(
                onPasscodeNumberClick)
    }

    //Init Controls
    private fun initControls() {
        sharedPrefHelper = SharedPrefHelper(this)
    }

    //Fill Data
    private fun fillData() {
        prepareForPasscode()
    }

    //Prepare For Passcode
    private fun prepareForPasscode() {
        val linearKeypad: LinearLayout = findViewById(R.id.linearKeypad)
        linearKeypad.visibility = View.VISIBLE
        // A mode outside 0 to 3 matches no branch and leaves the subtitle as the layout sets it.
        when (passCodeMode) {
            0 -> {
                prepareForEnterPasscode()
            }
            1 -> {
                prepareForChoosePasscode()
            }
            2 -> {
                prepareForReEnterPasscode()
            }
            3 -> {
                prepareForModifyPasscode()
            }
        }
        showPasscodeBullet()
    }

    //Prepare For Choose Passcode
    private fun prepareForChoosePasscode() {
        findViewById<TextView>(R.id.lblFolderPassCodeSubtitle).setText(R.string.enter_new_passcode)
    }

    //Prepare For Re-enter Passcode
    private fun prepareForReEnterPasscode() {
        findViewById<TextView>(R.id.lblFolderPassCodeSubtitle).setText(R.string.re_enter_passcode)
    }

    //Prepare For Enter Passcode
    private fun prepareForEnterPasscode() {
        findViewById<TextView>(R.id.lblFolderPassCodeSubtitle).setText(R.string.enter_your_passcode)
    }

    //Prepare For Modify Passcode
    private fun prepareForModifyPasscode() {
        findViewById<TextView>(R.id.lblFolderPassCodeSubtitle).setText(R.string.enter_current_passcode)
    }


    //Remove Last Char From Pin
    private fun removeLastCharFromPin() {
        // Counter and buffer shrink together so they stay in step; at zero the guards keep the
        // counter from going negative and substring from running on an empty string. Example: in
        // mode 2 with "12" re-entered, backspace leaves "1" and a count of 1, and the first choice
        // is untouched.
        if (passCodeCount > 0) passCodeCount--
        when (passCodeMode) {
            0, 1, 3 -> {
                if (enteredPassCode.isNotEmpty())
                    enteredPassCode = enteredPassCode.substring(0, enteredPassCode.length - 1)
            }
            2 -> {
                if (reEnteredPassCode.isNotEmpty())
                    reEnteredPassCode =
                        reEnteredPassCode.substring(0, reEnteredPassCode.length - 1)
            }
        }
        showPasscodeBullet()
    }

    //show Passcode Bullet
    private fun showPasscodeBullet() {
        // Fills as many bullets from the left as the counter says; a count of zero, or any count
        // above four, falls to else and shows all four empty.
        when {
            passCodeCount == 1 -> {
                findViewById<ImageView>(R.id.imgPassCodePin1).setImageResource(R.drawable.filled_password)
                findViewById<ImageView>(R.id.imgPassCodePin2).setImageResource(R.drawable.circle_password)
                findViewById<ImageView>(R.id.imgPassCodePin3).setImageResource(R.drawable.circle_password)
                findViewById<ImageView>(R.id.imgPassCodePin4).setImageResource(R.drawable.circle_password)
            }
            passCodeCount == 2 -> {
                findViewById<ImageView>(R.id.imgPassCodePin1).setImageResource(R.drawable.filled_password)
                findViewById<ImageView>(R.id.imgPassCodePin2).setImageResource(R.drawable.filled_password)
                findViewById<ImageView>(R.id.imgPassCodePin3).setImageResource(R.drawable.circle_password)
                findViewById<ImageView>(R.id.imgPassCodePin4).setImageResource(R.drawable.circle_password)
            }
            passCodeCount == 3 -> {
                findViewById<ImageView>(R.id.imgPassCodePin1).setImageResource(R.drawable.filled_password)
                findViewById<ImageView>(R.id.imgPassCodePin2).setImageResource(R.drawable.filled_password)
                findViewById<ImageView>(R.id.imgPassCodePin3).setImageResource(R.drawable.filled_password)
                findViewById<ImageView>(R.id.imgPassCodePin4).setImageResource(R.drawable.circle_password)
            }
            passCodeCount == 4 -> {
                findViewById<ImageView>(R.id.imgPassCodePin1).setImageResource(R.drawable.filled_password)
                findViewById<ImageView>(R.id.imgPassCodePin2).setImageResource(R.drawable.filled_password)
                findViewById<ImageView>(R.id.imgPassCodePin3).setImageResource(R.drawable.filled_password)
                findViewById<ImageView>(R.id.imgPassCodePin4).setImageResource(R.drawable.filled_password)
            }
            else -> {
                findViewById<ImageView>(R.id.imgPassCodePin1).setImageResource(R.drawable.circle_password)
                findViewById<ImageView>(R.id.imgPassCodePin2).setImageResource(R.drawable.circle_password)
                findViewById<ImageView>(R.id.imgPassCodePin3).setImageResource(R.drawable.circle_password)
                findViewById<ImageView>(R.id.imgPassCodePin4).setImageResource(R.drawable.circle_password)
            }
        }
    }

    //Go to Next Screen
    private fun gotoNextScreen() {
        // Modes 0 to 2 open the private folder; mode 3 only closes this screen.
        when (passCodeMode) {
            0, 1, 2 -> {
                startActivity(Intent(this, PrivateFolderActivity::class.java))
            }
            3 -> {
                finish()
            }
        }
    }

    //On Passcode Number Click
    private val onPasscodeNumberClick = object : View.OnClickListener {
        override fun onClick(view: View?) {
            // The tapped key's tag is appended to the buffer for the current mode, so which digit
            // a key stands for comes only from that tag.
            passCodeCount++
            when (passCodeMode) {
                1 -> {
                    enteredPassCode += view?.tag
                }
                2 -> {
                    reEnteredPassCode += view?.tag
                }
                0, 3 -> {
                    enteredPassCode += view?.tag
                }
            }
            // Bullets are drawn before the check so the fourth one shows filled; if the round
            // restarts, checkPasscode redraws them empty at its end.
            showPasscodeBullet()
            checkPasscode()
        }
    }

    //Check Passcode
    private fun checkPasscode() {
        // Nothing is compared until the fourth digit has been entered.
        if (passCodeCount != 4) {
            return
        }
        when (passCodeMode) {
            0 -> {
                // A mismatch clears the buffer and counter but keeps mode 0, so the user simply
                // tries again.
                if (enteredPassCode == sharedPrefHelper.privateFolderPasscode) {
                    gotoNextScreen()
                } else {
                    prepareForEnterPasscode()
                    passCodeCount = 0
                    enteredPassCode = ""
                    Toast.makeText(this, "Wrong passcode entered", Toast.LENGTH_SHORT).show()
                }
            }
            // Mode 1 keeps the first entry in enteredPassCode and moves to mode 2. Example: "1234"
            // typed here and then "1234" in mode 2 is saved and opens the folder, while "1243" in
            // mode 2 sends the flow back to mode 1 with both buffers empty.
            1 -> {
                passCodeMode = 2
                prepareForReEnterPasscode()
                passCodeCount = 0
                reEnteredPassCode = ""
            }
            2 -> {
                if (enteredPassCode == reEnteredPassCode) {
                    sharedPrefHelper.privateFolderPasscode = enteredPassCode
                    gotoNextScreen()
                } else {
                    prepareForChoosePasscode()
                    passCodeCount = 0
                    enteredPassCode = ""
                    reEnteredPassCode = ""
                    passCodeMode = 1
                }
            }
            3 -> {
                // A correct current passcode saves nothing yet; switching to mode 1 makes the new
                // passcode go through the same choose and re-enter rounds as a first setup.
                if (enteredPassCode == sharedPrefHelper.privateFolderPasscode) {
                    prepareForChoosePasscode()
                    passCodeCount = 0
                    enteredPassCode = ""
                    reEnteredPassCode = ""
                    passCodeMode = 1
                } else {
                    prepareForModifyPasscode()
                    passCodeCount = 0
                    enteredPassCode = ""
                    reEnteredPassCode = ""
                    Toast.makeText(this, "Wrong passcode entered", Toast.LENGTH_SHORT).show()
                }
            }
        }
        // Redraws from the counter as it now stands, so a restarted round shows four empty
        // bullets.
        showPasscodeBullet()
    }
}
