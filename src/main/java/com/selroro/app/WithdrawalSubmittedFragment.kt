/*
 * Shows the confirmation of a created withdrawal from the arguments that
 * WithdrawalReviewFragment.openSubmittedScreen passes in. loadData runs once the views are bound
 * and formats the amount, the method and the request ID. The status is always the fixed text
 * "PENDING", and the date is the device clock when the view is built, not a time taken from the
 * server.
 */
package com.selroro.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class WithdrawalSubmittedFragment : Fragment() {

    private lateinit var submittedAmount: TextView
    private lateinit var submittedStatus: TextView
    private lateinit var submittedRequestId: TextView
    private lateinit var submittedDate: TextView
    private lateinit var submittedMethod: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_withdraw_submitted, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        submittedAmount = view.findViewById(R.id.submittedAmount)
        submittedStatus = view.findViewById(R.id.submittedStatus)
        submittedRequestId = view.findViewById(R.id.submittedRequestId)
        submittedDate = view.findViewById(R.id.submittedDate)
        submittedMethod = view.findViewById(R.id.submittedMethod)

        loadData()
    }

    private fun loadData() {
        val amount = arguments?.getDouble("amount", 0.0) ?: 0.0
        val method = arguments?.getString("method", "BANK") ?: "BANK"

        // With no requestId argument, the screen shows a local value made of "WD-" and the current
        // epoch milliseconds, which the server never issued.
        val requestId =
            arguments?.getString("requestId", "WD-" + System.currentTimeMillis())
                ?: "WD-" + System.currentTimeMillis()

        // Same formatting as the review screen, so 500.0 shows as "₹500.00".
        submittedAmount.text = "₹" + String.format(Locale.US, "%.2f", amount)
        submittedStatus.text = "PENDING"
        submittedRequestId.text = requestId
        submittedMethod.text = if (method == "UPI") "UPI" else "Bank Account"
        // Uses month names from the device locale and a 12-hour clock with an AM/PM marker. A
        // recreated view shows the new current time.
        submittedDate.text =
            SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault()).format(Date())
    }
}
