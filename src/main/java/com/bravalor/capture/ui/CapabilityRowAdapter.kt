/*
 * Binds a fixed list of title/value string pairs to item_capability_row views, one row per pair in
 * list order. The list is kept as given, so showing new data means creating a new adapter.
 */
package com.bravalor.capture.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bravalor.capture.R

internal class CapabilityRowAdapter(
    private val rows: List<Pair<String, String>>
) : RecyclerView.Adapter<CapabilityRowAdapter.RowHolder>() {

    /**
     * Both text views are looked up once per inflated row, so binding only has to set text.
     */
    class RowHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.rowTitle)
        val value: TextView = view.findViewById(R.id.rowValue)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder =
        RowHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_capability_row, parent, false))

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        holder.title.text = rows[position].first
        holder.value.text = rows[position].second
    }

    override fun getItemCount(): Int = rows.size
}
