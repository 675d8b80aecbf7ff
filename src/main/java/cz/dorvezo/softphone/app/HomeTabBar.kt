/*
 * Adds a callback to the draggable layout that reports each child swap as from and to indexes. The
 * home screen uses it to keep and save its tab order.
 */
package cz.dorvezo.softphone.app

import android.content.Context
import android.util.AttributeSet
import cz.dorvezo.softphone.widget.DragLinearLayout

/**
 * The home screen's tab row: tabs are reordered by long-pressing and dragging them; the listener
 * is told of each swap.
 */
class HomeTabBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    DragLinearLayout(context, attrs) {

    var onTabsSwapped: ((from: Int, to: Int) -> Unit)? = null

    /**
     * With no listener set, swaps are not reported.
     */
    override fun onChildDrag(from: Int, to: Int) {
        onTabsSwapped?.invoke(from, to)
    }
}
