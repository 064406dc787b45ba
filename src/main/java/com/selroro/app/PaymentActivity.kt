package com.selroro.app

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.selroro.app.billing.PaymentService

/**
 * Started by WalletFragment for a result with the "amount" extra. It hands the amount to the
 * payment service and answers RESULT_OK when it was paid, or a toast and RESULT_CANCELED when not.
 * It has no layout of its own.
 */
class PaymentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val amount = intent.getIntExtra("amount", 0)

        PaymentService.instance.pay(this, amount) { paid ->
            if (paid) {
                setResult(RESULT_OK)
            } else {
                Toast.makeText(this, "Payment of ₹$amount was not completed", Toast.LENGTH_SHORT).show()
                setResult(RESULT_CANCELED)
            }
            finish()
        }
    }
}
