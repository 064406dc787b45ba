/*
 * Shows an OTP entry screen for the mobile number passed in the launching intent, checks that the
 * entered code has six characters before handing it to verifyOtp, and runs a 30-second countdown
 * that keeps the resend control hidden until it ends. onCreate must bind the views before
 * setupScreen and startOtpTimer run, because both use the lateinit view fields. startOtpTimer,
 * resendOtp and onDestroy share the countDownTimer field, so only one countdown runs at a time and
 * it is stopped when the activity is destroyed.
 */
package com.selroro.app

import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class OtpActivity : AppCompatActivity() {

    private lateinit var otpEditText: EditText
    private lateinit var verifyOtpButton: TextView
    private lateinit var resendOtpButton: TextView
    private lateinit var otpPhoneNumber: TextView
    private lateinit var otpTimer: TextView
    private lateinit var changeNumberButton: TextView

    private var countDownTimer: CountDownTimer? = null

    private var mobileNumber: String = ""
    private var password: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp)

        // Missing extras become empty strings, so setupScreen leaves the phone label blank instead
        // of showing "+91 null".
        mobileNumber = intent.getStringExtra("mobile").orEmpty()
        password = intent.getStringExtra("password").orEmpty()

        initViews()
        setupScreen()
        setupClicks()

        startOtpTimer()
    }

    private fun initViews() {
        otpEditText = findViewById(R.id.otpInput)
        verifyOtpButton = findViewById(R.id.verifyOtpButton)
        resendOtpButton = findViewById(R.id.resendOtpButton)
        otpPhoneNumber = findViewById(R.id.otpPhoneNumber)
        otpTimer = findViewById(R.id.otpTimer)
        changeNumberButton = findViewById(R.id.changeNumberButton)
    }

    private fun setupScreen() {
        otpPhoneNumber.text = if (mobileNumber.isNotEmpty()) {
            "+91 $mobileNumber"
        } else {
            ""
        }
    }

    private fun setupClicks() {
        verifyOtpButton.setOnClickListener {
            // Trimming first means "  123456 " passes the six-character check as "123456".
            val otp = otpEditText.text.toString().trim()

            when {
                otp.isEmpty() -> {
                    otpEditText.error = "Enter OTP"
                    otpEditText.requestFocus()
                }

                otp.length != 6 -> {
                    otpEditText.error = "Enter valid 6 digit OTP"
                    otpEditText.requestFocus()
                }

                else -> verifyOtp(otp)
            }
        }

        resendOtpButton.setOnClickListener {
            resendOtp()
        }

        // Closes this screen, which returns to the previous activity on the back stack.
        changeNumberButton.setOnClickListener {
            finish()
        }
    }

    private fun verifyOtp(otp: String) {
        // AWS Cognito verification will be connected here.
        Toast.makeText(
            this,
            "OTP verification will be connected to AWS Cognito",
            Toast.LENGTH_SHORT
        ).show()
    }

    private fun resendOtp() {
        Toast.makeText(this, "OTP resent", Toast.LENGTH_SHORT).show()

        // Clears the old code so it is not submitted again after a resend.
        otpEditText.text.clear()
        startOtpTimer()
    }

    private fun startOtpTimer() {
        resendOtpButton.isEnabled = false
        resendOtpButton.alpha = 0.5f
        otpTimer.visibility = View.VISIBLE
        resendOtpButton.visibility = View.GONE

        // Cancelling the previous timer keeps a resend from leaving two timers that both write to
        // otpTimer and re-enable the resend button.
        countDownTimer?.cancel()

        countDownTimer = object : CountDownTimer(30_000, 1_000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division floors the remaining time: 5,400 ms gives 5, which is shown as
                // "00:05".
                val seconds = millisUntilFinished / 1000
                otpTimer.text = "Resend OTP in 00:${seconds.toString().padStart(2, '0')}"
            }

            // Undoes the hiding and disabling done at the start of startOtpTimer.
            override fun onFinish() {
                otpTimer.text = "Didn't receive OTP?"
                resendOtpButton.visibility = View.VISIBLE
                resendOtpButton.isEnabled = true
                resendOtpButton.alpha = 1f
            }
        }.start()
    }

    override fun onDestroy() {
        // Stops further ticks from updating views after the activity is gone.
        countDownTimer?.cancel()
        super.onDestroy()
    }
}
