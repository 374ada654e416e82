/*
 * Shows a paged chat thread in a RecyclerView with four row kinds: outgoing text, incoming text,
 * incoming image and incoming button. getItemViewType takes each item's type.adapterType,
 * onCreateViewHolder turns that into a holder, and each holder's bind calls
 * configureDateAndGetViewData and then setMargin, so the date header and top spacing depend on the
 * row above. Outgoing rows also read lastSeenMessageId and lastOutgoingItemPosition, which callers
 * set from outside; changing them does not rebind any row by itself. Link taps open a confirmation
 * dialog, while image and button taps go to the constructor's listeners.
 */
package com.zenvevo.mobile.chat

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.text.util.Linkify
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.zenvevo.AVTMobile.R
import com.zenvevo.AVTMobile.utils.CalendarUtils
import com.zenvevo.AVTMobile.utils.DisplayMeasureUtils
import com.zenvevo.mobile.base.AbstractViewHolder
import com.zenvevo.mobile.model.ChatButtonContent
import com.zenvevo.mobile.model.ChatItem
import com.zenvevo.mobile.util.ChatThreadsConstants
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import me.saket.bettermovementmethod.BetterLinkMovementMethod

class ChatAdapter(val onImageClickListener : OnImageClickListener, val onIncomingButtonCLickListener: OnIncomingButtonCLickListener) :
    PagingDataAdapter<ChatItem, AbstractViewHolder<ChatItem>>(DIFF_UTIL) {

    companion object {
        private val DIFF_UTIL = object : DiffUtil.ItemCallback<ChatItem>() {
            override fun areItemsTheSame(
                oldItem: ChatItem,
                newItem: ChatItem
            ): Boolean {
                // Rows are matched by id alone, so an item whose id stays the same is treated as
                // the same row even if other fields change.
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(
                oldItem: ChatItem,
                newItem: ChatItem
            ): Boolean {

                // Contents are compared with ChatItem's equals, so any difference it reports makes
                // the matched row rebind.
                if (oldItem != newItem) {
                    return false
                }
                return true
            }

        }
        /**
         * These values must match what ChatItem types return as adapterType, because
         * getItemViewType passes that number straight to onCreateViewHolder.
         */
        const val TYPE_OUTGOING_TEXT_MESSAGE = 0
        const val TYPE_INCOMING_TEXT_MESSAGE = 1
        const val TYPE_INCOMING_IMAGE_MESSAGE = 2
        const val TYPE_INCOMING_BUTTON_MESSAGE = 3
    }

    private val gson = GsonBuilder().create()

    /**
     * With -1, any outgoing message with a messageId of 0 or more counts as unseen and shows the
     * sent label.
     */
    var lastSeenMessageId = -1L
    /**
     * With -1, no position matches, so no outgoing row shows its seen/sent label until a caller
     * sets this.
     */
    var lastOutgoingItemPosition = -1

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): AbstractViewHolder<ChatItem> {
        // Any viewType without a branch here throws, so a new ChatItem adapterType needs a holder
        // added here.
        return when (viewType) {
            TYPE_OUTGOING_TEXT_MESSAGE -> {
                OutgoingTextMessageViewHolder(
                    parent,
                    R.layout.item_chat_outgoing_message
                )
            }
            TYPE_INCOMING_TEXT_MESSAGE -> {
                IncomingTextMessageViewHolder(
                    parent,
                    R.layout.item_chat_incoming_message
                )
            }
            TYPE_INCOMING_IMAGE_MESSAGE -> {
                IncomingImageMessageViewHolder(
                    parent,
                    R.layout.item_chat_incoming_image_message
                )
            }
            TYPE_INCOMING_BUTTON_MESSAGE -> {
                IncomingButtonMessageViewHolder(parent, R.layout.item_chat_incoming_button_message)
            }
            else -> throw RuntimeException("No such viewType")
        }
    }

    override fun onBindViewHolder(
        holder: AbstractViewHolder<ChatItem>,
        position: Int
    ) {
        // getItem returns null for a placeholder that is not loaded yet; the holder is then left
        // showing whatever it last bound.
        val item = getItem(position)
        if (item != null) {
            holder.bind(item)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // A null placeholder falls back to the outgoing text layout.
        return getItem(position)?.type?.adapterType ?: TYPE_OUTGOING_TEXT_MESSAGE
    }

    inner class IncomingTextMessageViewHolder(parent: ViewGroup, layoutResId: Int) :
        AbstractViewHolder<ChatItem>(parent, layoutResId) {
        private val date = itemView.findViewById<TextView>(R.id.incoming_message_date)
        private val message = itemView.findViewById<TextView>(R.id.message_incoming)


        override fun bind(item: ChatItem) {
            val position = bindingAdapterPosition
            val isPreviousItemSameUser = configureDateAndGetViewData(position, item, date)
            setMargin(itemView, isPreviousItemSameUser)
            message.text = item.content
            message.setLinkTextColor(Color.BLUE)
            // Linkify runs after the text is set, so web URLs in the new content become links and
            // show in blue.
            Linkify.addLinks(message, Linkify.WEB_URLS)
            // A new movement method is made on each bind. The listener returns true to mark the
            // click as handled, so the confirmation dialog is shown instead of the link opening
            // straight away.
            val method = BetterLinkMovementMethod.newInstance()
            method.setOnLinkClickListener { _: TextView?, url: String ->
                showOpenUrlDialog(itemView.context, url)
                true
            }
            message.movementMethod = method
        }
    }

    inner class IncomingButtonMessageViewHolder(parent: ViewGroup, layoutResId: Int) :
        AbstractViewHolder<ChatItem>(parent, layoutResId) {
        private val date = itemView.findViewById<TextView>(R.id.incoming_service_button_date)
        private val button = itemView.findViewById<Button>(R.id.incoming_button)

        init {
            // The listener is set once per holder, but the holder is recycled, so the item is
            // looked up at click time; NO_POSITION means the row is being removed or its position
            // is not yet known.
            button.setOnClickListener {
                val position = bindingAdapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    val item = getItem(position) ?: return@setOnClickListener
                    onIncomingButtonCLickListener.onIncomingButtonClick(item)
                }
            }
        }

        override fun bind(item: ChatItem) {
            val position = bindingAdapterPosition
            val isPreviousItemSameUser = configureDateAndGetViewData(position, item, date)
            setMargin(itemView, isPreviousItemSameUser)
            // Content wrapped in quotes has them stripped before being parsed as JSON
            val contentData = if (item.content.startsWith('"') || item.content.startsWith('\'')) {
                val builder = StringBuilder(item.content)
                // The last character is removed even if it is not a quote. For example, the 16
                // characters "{"data":"Pay"}" including the outer quotes become {"data":"Pay"}, so
                // the button reads Pay.
                builder.deleteCharAt(builder.length - 1)
                builder.deleteCharAt(0)
                builder.toString()
            } else {
                item.content
            }

            // Gson maps the unquoted JSON onto ChatButtonContent, and only its data field is shown
            // as the button label; empty or malformed content leaves the label empty.
            val serviceButton = try { gson.fromJson(contentData, ChatButtonContent::class.java) } catch (e: JsonSyntaxException) { null }
            button.text = serviceButton?.data
        }
    }

    inner class IncomingImageMessageViewHolder(parent: ViewGroup, layoutResId: Int) :
        AbstractViewHolder<ChatItem>(parent, layoutResId) {
        private val date = itemView.findViewById<TextView>(R.id.incoming_image_date)
        val image: ImageView = itemView.findViewById(R.id.incoming_image)

        init {
            image.setOnClickListener {
               val position = bindingAdapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    // For image rows the content field holds the image URL, and that URL is passed
                    // on together with the tapped view.
                    val url = getItem(position)?.content ?: return@setOnClickListener
                    onImageClickListener.onImageClick(image, url)
                }
            }
        }

        override fun bind(item: ChatItem) {
            val imageUrl = item.content
            itemView.visibility = View.VISIBLE
            val position = bindingAdapterPosition
            val isPreviousItemSameUser = configureDateAndGetViewData(position, item, date)
            setMargin(itemView, isPreviousItemSameUser)
            // 24dp is converted to pixels for the corner radius, so corners look the same size on
            // any screen density.
            val cornerRadius = DisplayMeasureUtils.dpToPx(itemView.context, 24f).toInt()
            // The default options apply a placeholder while loading, caching of both source and
            // resized images on disk, and a center crop followed by rounded corners.
            Glide.with(itemView.context)
                .setDefaultRequestOptions(
                    RequestOptions()
                        .placeholder(R.drawable.ic_image_placeholder)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerCrop()
                        .transform(CenterCrop(), RoundedCorners(cornerRadius))
                )
                .load(imageUrl)
                .into(image)
        }
    }

    inner class OutgoingTextMessageViewHolder(parent: ViewGroup, layoutResId: Int) :
        AbstractViewHolder<ChatItem>(parent, layoutResId) {
        private val date = itemView.findViewById<TextView>(R.id.outgoing_message_date)
        private val message = itemView.findViewById<TextView>(R.id.message_outgoing)
        private val seenSent = itemView.findViewById<TextView>(R.id.text_outgoing_seen_sent)

        init {
            // Tapping the text shows or hides the seen/sent label, but the next bind resets its
            // visibility from lastOutgoingItemPosition.
            message.setOnClickListener {
                if (seenSent.visibility == View.VISIBLE) {
                    seenSent.visibility = View.GONE
                } else {
                    seenSent.visibility = View.VISIBLE
                }
            }
            val method = BetterLinkMovementMethod.newInstance()
            method.setOnLinkClickListener { _: TextView?, url: String ->
                showOpenUrlDialog(itemView.context, url)
                true
            }
            message.movementMethod = method
        }

        override fun bind(item: ChatItem) {
            val position = bindingAdapterPosition
            val isPreviousItemSameUser = configureDateAndGetViewData(position, item, date)
            setMargin(itemView, isPreviousItemSameUser)
            message.text = item.content
             message.setLinkTextColor(Color.BLUE)
            Linkify.addLinks(message, Linkify.WEB_URLS)

            // For example, with lastSeenMessageId 40, a message with messageId 42 shows sent,
            // while one with 40 or 38 shows seen.
            if (lastSeenMessageId < item.messageId) {
                seenSent.setText(R.string.sent)
            } else {
                seenSent.setText(R.string.seen)
            }
            // By default only the row at lastOutgoingItemPosition shows its label; every other
            // outgoing row hides it.
            if (lastOutgoingItemPosition == position) {
                seenSent.visibility = View.VISIBLE
            } else {
                seenSent.visibility = View.GONE
            }
        }
    }

    /**
     * The positive button starts an ACTION_VIEW intent for the URL using the given context; the
     * negative button only closes the dialog.
     */
    fun showOpenUrlDialog(context: Context, url: String?) {
        val alertDialog = AlertDialog.Builder(context)
            .setTitle(R.string.open_the_link)
            .setMessage(R.string.open_link_description)
            .setPositiveButton(R.string.open) { dialog, _ ->
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                context.startActivity(intent)
                dialog.dismiss()
            }.setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog.dismiss()
            }.create()
        alertDialog.show()
    }

    /**
     * A new LinearLayout.LayoutParams replaces the row's params on each bind, with full width and
     * wrapped height. Only the top margin is set: 2dp when the row above is from the same sender,
     * 16dp otherwise, so messages in a run sit close together.
     */
    private fun setMargin(itemView: View, isPreviousItemSameUser: Boolean) {
        val parameters = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        if (isPreviousItemSameUser) {
            parameters.setMargins(
                0, DisplayMeasureUtils.dpToPx(itemView.context, 2f).toInt(), 0, 0
            )
        } else {
            parameters.setMargins(
                0, DisplayMeasureUtils.dpToPx(itemView.context, 16f).toInt(), 0, 0
            )
        }
        itemView.layoutParams = parameters
    }

    /**
     * Returns whether the row above has the same sender, as decided by item.type.isSameUser with
     * the previous row's view type. As a side effect it shows or hides this row's date header.
     */
    private fun configureDateAndGetViewData(
        position: Int,
        item: ChatItem, date: TextView
    ): Boolean {
        var isPreviousItemSameUser = false
        if (position > 0) {
            isPreviousItemSameUser =
                item.type.isSameUser(getItemViewType(position - 1))
            val previousItem = getItem(position - 1)
            // The header is hidden only when the item above is loaded and falls on the same day; a
            // day change or an unloaded previous item shows the date.
            if (previousItem != null && !CalendarUtils.isNotSameDay(item.createdAt, previousItem.createdAt)) {
                date.visibility = View.GONE
            } else {
                date.visibility = View.VISIBLE
                date.text =
                    CalendarUtils.getDeyOfWeekIfInThisWeekOtherwiseGetDate(
                        item.createdAt,
                        ChatThreadsConstants.DATE_PATTERN
                    )
            }
        } else {
            // The first row always shows its date header.
            date.visibility = View.VISIBLE
            date.text = CalendarUtils.getDeyOfWeekIfInThisWeekOtherwiseGetDate(
                item.createdAt,
                ChatThreadsConstants.DATE_PATTERN
            )
        }
        return isPreviousItemSameUser
    }

    /**
     * Receives the tapped ImageView together with the item's content as the URL.
     */
    interface OnImageClickListener {
        fun onImageClick(imageView: ImageView, url: String?)
    }
    /**
     * Receives the whole ChatItem of the tapped button row, not the parsed button content.
     */
    interface OnIncomingButtonCLickListener {
        fun onIncomingButtonClick(item : ChatItem)
    }
}
