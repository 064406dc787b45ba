// Stand-in for the payment provider, a billing service that cannot be reached here. It takes no
// money: every payment answers unpaid.
package com.selroro.app.billing

import android.app.Activity
import androidx.annotation.VisibleForTesting

open class PaymentService {

    /** Asks the provider to collect [amount] rupees; [onResult] tells whether it was paid. */
    open fun pay(activity: Activity, amount: Int, onResult: (paid: Boolean) -> Unit) {
        onResult(false)
    }

    companion object {
        /** The service PaymentActivity uses. Only tests replace it. */
        @VisibleForTesting
        var instance: PaymentService = PaymentService()
    }
}
