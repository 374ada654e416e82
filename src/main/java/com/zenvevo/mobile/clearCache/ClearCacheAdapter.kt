/*
 * Binds the clear-cache rows. Each row shows its option label, either a spinner or its size, and a
 * check mark if it sits at selectedPosition. Taps are passed to the listener with the row's
 * current position. The listener sets selectedPosition and triggers the redraw.
 */
package com.zenvevo.mobile.clearCache

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zenvevo.AVTMobile.R
import com.zenvevo.mobile.base.AbstractViewHolder
import kotlinx.android.synthetic.main.item_clear_cache.view.*

class ClearCacheAdapter(private val onItemClickListener: OnItemClickListener) :
  RecyclerView.Adapter<ClearCacheAdapter.ClearCacheViewHolder>() {

  val items = mutableListOf<ClearCacheItem>()

  // -1 means nothing is selected. No bound position equals it, so every check mark stays hidden.
  var selectedPosition: Int = -1

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ClearCacheViewHolder {
    return ClearCacheViewHolder(parent)
  }

  override fun onBindViewHolder(holder: ClearCacheViewHolder, position: Int) {
    holder.bind(items[position])
  }

  override fun getItemCount() = items.size

  inner class ClearCacheViewHolder(parent: ViewGroup) : AbstractViewHolder<ClearCacheItem>(parent, R.layout.item_clear_cache) {

    override fun bind(item: ClearCacheItem) {
      itemView.label.setText(item.clearCacheOption.stringRes)
      // A null size means the totals are not computed yet, so a spinner is shown in place of the
      // size text.
      if (item.size == null) {
        itemView.text_size.visibility = View.GONE
        itemView.progress_bar.visibility = View.VISIBLE
      } else {
        itemView.text_size.text = item.size
        itemView.text_size.visibility = View.VISIBLE
        itemView.progress_bar.visibility = View.GONE
      }

      // Selection is matched by index, not by item. INVISIBLE keeps the check mark's layout space,
      // so rows don't shift when the selection changes.
      if (bindingAdapterPosition == selectedPosition) {
        itemView.image_checked.visibility = View.VISIBLE
      } else {
        itemView.image_checked.visibility = View.INVISIBLE
      }
    }

    init {
      itemView.setOnClickListener {
        // NO_POSITION occurs while the holder is being removed or laid out. Skipping it keeps
        // items from being indexed with -1.
        val position = bindingAdapterPosition
        if (position != RecyclerView.NO_POSITION) {
          onItemClickListener.onItemClick(position, items[position])
        }
      }
    }
  }

  interface OnItemClickListener {
    fun onItemClick(position: Int, item: ClearCacheItem)
  }

}
