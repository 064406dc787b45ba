/*
 * RecyclerView adapter that shows referral records in the same row layout the fragment uses for
 * its history. Each row shows the referred name, fixed joined and pending texts, and the record's
 * status. updateData replaces the contents of the list passed to the constructor, so the caller's
 * list changes too.
 */
package com.selroro.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class ReferralAdapter(private val referrals: MutableList<ReferralModel>) :
    RecyclerView.Adapter<ReferralAdapter.ReferralViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReferralViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_referral_history, parent, false)
        return ReferralViewHolder(view)
    }

    override fun onBindViewHolder(holder: ReferralViewHolder, position: Int) {
        val referral = referrals[position]

        // A blank name shows "User", the same fallback the fragment uses.
        holder.userName.text = referral.referredUserName.ifBlank { "User" }
        holder.deposit.text = "Joined KING11S"
        holder.reward.text = "Reward pending"
        holder.status.text = referral.status
    }

    override fun getItemCount(): Int = referrals.size

    fun updateData(newData: List<ReferralModel>) {
        referrals.clear()
        referrals.addAll(newData)
        // Redraws every row, since the whole list has been replaced.
        notifyDataSetChanged()
    }

    class ReferralViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val userName: TextView = itemView.findViewById(R.id.historyUserName)
        val deposit: TextView = itemView.findViewById(R.id.historyDeposit)
        val reward: TextView = itemView.findViewById(R.id.historyReward)
        val status: TextView = itemView.findViewById(R.id.historyStatus)
    }
}
