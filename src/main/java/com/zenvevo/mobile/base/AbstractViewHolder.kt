/*
 * Inflates the given layout into the parent without attaching it, as RecyclerView requires.
 * Subclasses fill the view in bind.
 */
package com.zenvevo.mobile.base

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

abstract class AbstractViewHolder<T>(parent: ViewGroup, @LayoutRes layoutResId: Int) :
    RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layoutResId, parent, false)) {

    abstract fun bind(item: T)
}
