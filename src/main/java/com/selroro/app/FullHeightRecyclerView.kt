/*
 * A RecyclerView that measures itself to the full height of its content instead of scrolling, and
 * then writes that height back into its layout params.
 */
package com.selroro.app

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

class FullHeightRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        // Int.MAX_VALUE shr 2 is the largest size a MeasureSpec can hold, because its top two bits
        // store the mode; with AT_MOST the list may grow up to that size and so takes its content
        // height.
        val expandSpec = MeasureSpec.makeMeasureSpec(
            Int.MAX_VALUE shr 2,
            MeasureSpec.AT_MOST
        )

        super.onMeasure(widthSpec, expandSpec)

        // The measured height is copied into the layout params, and assigning them back asks for a
        // new layout pass with that fixed height.
        val params = layoutParams
        params.height = measuredHeight
        layoutParams = params
    }
}
