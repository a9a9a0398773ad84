package com.norbemex.batteryToast

import android.app.Activity
import android.view.ViewGroup
import android.view.WindowManager
import androidx.cardview.widget.CardView

/** The window draws the system bars' backgrounds, so their colours can be set. */
fun Activity.setOverSystemMenu() {
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
}

fun Activity.setBottomSystemBarColor(color: Int) {
    window.navigationBarColor = color
}

/** Margins in dp on the card's current layout params. */
fun CardView.setMarginDp(left: Float, top: Float, right: Float, bottom: Float) {
    val density = resources.displayMetrics.density
    val params = layoutParams as ViewGroup.MarginLayoutParams
    params.setMargins((left * density).toInt(), (top * density).toInt(), (right * density).toInt(), (bottom * density).toInt())
    layoutParams = params
}
