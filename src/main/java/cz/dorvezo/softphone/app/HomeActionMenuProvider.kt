/*
 * Exposes the home screen's action items as LiveData. Each item pairs a menu id, a title and an
 * optional icon with the action run when it is chosen.
 */
package cz.dorvezo.softphone.app

import android.graphics.drawable.Drawable
import androidx.lifecycle.LiveData

/**
 * Gives the home screen's action menu items (the action bar adds its own search item).
 */
interface HomeActionMenuProvider {
    fun getActionMenu(): LiveData<List<HomeActionMenuItem>>

    data class HomeActionMenuItem(
        val id: Int,
        val title: String,
        val icon: Drawable?,
        val action: () -> Unit,
    )
}
