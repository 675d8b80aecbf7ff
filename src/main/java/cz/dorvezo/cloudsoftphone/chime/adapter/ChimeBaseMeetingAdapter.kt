/*
 * Holds the item list and one date formatter for meeting lists. Creating and binding view holders
 * goes to abstract methods that a subclass implements. updateItems swaps in a new list and redraws
 * every row.
 */
package cz.dorvezo.cloudsoftphone.chime.adapter

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * A list of meeting items (T) whose rows subclasses create and bind; dates are shown in the given
 * pattern.
 */
abstract class ChimeBaseMeetingAdapter<T>(
    context: Context,
    listener: Listener,
    dateFormat: String,
) : RecyclerView.Adapter<ChimeBaseMeetingViewHolder>() {

    interface Listener

    /**
     * Built once at construction from the pattern and the default locale, so later locale changes
     * are not picked up. SimpleDateFormat is not thread-safe, so use it on the main thread.
     */
    private val dateTimeFormat: DateFormat = SimpleDateFormat(dateFormat, Locale.getDefault())

    var items: List<T> = emptyList()
        private set

    fun updateItems(items: List<T>) {
        this.items = items
        notifyDataSetChanged()
    }

    fun getDateTimeFormat(): DateFormat = dateTimeFormat

    abstract fun createItemViewHolder(parent: ViewGroup, viewType: Int): ChimeBaseMeetingViewHolder

    abstract fun bindItemViewHolder(holder: ChimeBaseMeetingViewHolder, position: Int)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChimeBaseMeetingViewHolder =
        createItemViewHolder(parent, viewType)

    override fun onBindViewHolder(holder: ChimeBaseMeetingViewHolder, position: Int) =
        bindItemViewHolder(holder, position)

    override fun getItemCount(): Int = items.size
}
