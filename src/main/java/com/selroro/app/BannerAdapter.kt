/*
 * Shows a list of drawable resource IDs as image pages in a RecyclerView, with one inflated banner
 * layout per item. Each holder looks up its ImageView once, so binding only swaps in the image
 * resource for that position.
 */
package com.selroro.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView

class BannerAdapter(
    private val banners: List<Int>
) : RecyclerView.Adapter<BannerAdapter.BannerViewHolder>() {

    /**
     * Keeps the image view lookup in the holder so that a recycled row is rebound without calling
     * findViewById again.
     */
    class BannerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.bannerImage)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): BannerViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_home_banner, parent, false)

        return BannerViewHolder(view)
    }

    override fun onBindViewHolder(holder: BannerViewHolder, position: Int) {
        holder.imageView.setImageResource(banners[position])
    }

    override fun getItemCount(): Int = banners.size
}
