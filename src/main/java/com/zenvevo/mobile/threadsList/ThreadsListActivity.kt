/*
 * Keeps a local Room copy of the support threads' messages in step with the server and lists the
 * threads from it. Each resume starts one coroutine that fetches the threads, applies the server's
 * removals and adds only messages newer than what each thread already holds. It then reads back
 * every thread's newest stored message for its row. The single adapter is refilled in place and
 * redrawn, and its holders open ChatActivity with the bound thread's id, name and one-direction
 * flag.
 */
package com.zenvevo.mobile.threadsList

import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.zenvevo.AVTMobile.R
import com.zenvevo.AVTMobile.activities.BaseActivity
import com.zenvevo.AVTMobile.utils.CalendarUtils
import com.zenvevo.mobile.api.ChatApi
import com.zenvevo.mobile.base.AbstractViewHolder
import com.zenvevo.mobile.chat.ChatActivity
import com.zenvevo.mobile.db.room.BlueeDatabase
import com.zenvevo.mobile.exception.ThreadsApiException
import com.zenvevo.mobile.model.ChatItem
import com.zenvevo.mobile.model.ThreadsListResponse.ChatThreadResponse
import com.zenvevo.mobile.network.ThreadsNetworkModule
import com.zenvevo.mobile.util.ChatThreadsConstants
import kotlinx.coroutines.launch

/**
 * The user's support threads. Each visit fetches them from the server, stores their new messages
 * in Room, deletes the removed ones, and lists every thread with its last stored message; a tap
 * opens the thread in ChatActivity.
 */
class ThreadsListActivity : BaseActivity() {

    private val chatItemDao = BlueeDatabase.getInstance().chatItemDao()
    /**
     * Created once with the activity; each load swaps its rows instead of building a new adapter.
     */
    private val threadsAdapter = ThreadsAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_threads_list)
        configureToolbar(R.id.threads_list_toolbar, R.mipmap.toolbar_close)
        setTitle(R.string.support_chat)
        findViewById<RecyclerView>(R.id.threads_list).adapter = threadsAdapter
    }

    override fun onResume() {
        super.onResume()
        // Loading on every resume, not only in onCreate, fetches again whenever the user comes
        // back to this screen, for example from a thread.
        loadThreads()
    }

    private fun loadThreads() {
        // lifecycleScope runs this on the main thread and cancels it when the activity is
        // destroyed, so the adapter is touched directly below.
        lifecycleScope.launch {
            try {
                val response = ThreadsNetworkModule.retrofit.create(ChatApi::class.java).getThreads()
                // An error reply becomes an exception so it takes the same catch as a network
                // failure, before anything in the database changes.
                if (response.error != null) throw ThreadsApiException()
                val threads = response.payload.chatThreads ?: emptyList()
                // Removals go first, so the last-id lookups below see only messages that remain
                // stored.
                chatItemDao.deleteItems(response.payload.removedMessages)
                // Only messages newer than the thread's last stored one are added, all threads'
                // together in id order, so the insertion order follows the server's ids.
                val newItems = ArrayList<ChatItem>()
                for (thread in threads) {
                    // With nothing stored the bound is 0 and every message counts as new; with
                    // last stored id 42 and server ids 40, 43 and 45, only 43 and 45 are added.
                    val lastId = chatItemDao.getLastItemForThread(thread.id)?.messageId ?: 0
                    thread.chatMessages?.filter { it.messageId > lastId }?.mapTo(newItems) { ChatItem.from(it) }
                }
                chatItemDao.insertAll(newItems.sortedBy { it.messageId })
                // The last item is read again after the insert, so a row shows the newest message
                // just stored; rows keep the server's thread order.
                threadsAdapter.rows = threads.map { ThreadRow(it, chatItemDao.getLastItemForThread(it.id)) }
                threadsAdapter.notifyDataSetChanged()
            } catch (e: Exception) {
                // A failure is only logged: the list keeps the rows of the previous load, or stays
                // empty on the first.
                Log.e(TAG, "threads not loaded", e)
            }
        }
    }

    private class ThreadRow(val thread: ChatThreadResponse, val lastItem: ChatItem?)

    private inner class ThreadsAdapter : RecyclerView.Adapter<AbstractViewHolder<ThreadRow>>() {
        var rows: List<ThreadRow> = emptyList()

        override fun getItemCount(): Int = rows.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AbstractViewHolder<ThreadRow> =
            ThreadViewHolder(parent)

        override fun onBindViewHolder(holder: AbstractViewHolder<ThreadRow>, position: Int) {
            holder.bind(rows[position])
        }
    }

    private inner class ThreadViewHolder(parent: ViewGroup) :
        AbstractViewHolder<ThreadRow>(parent, R.layout.item_thread) {
        private val name = itemView.findViewById<TextView>(R.id.thread_name)
        private val lastMessage = itemView.findViewById<TextView>(R.id.thread_last_message)
        private val date = itemView.findViewById<TextView>(R.id.thread_date)

        override fun bind(item: ThreadRow) {
            name.text = item.thread.name
            // Only text is previewed: image and button contents are a URL and JSON.
            lastMessage.text = item.lastItem?.takeIf { it.messageType == ChatThreadsConstants.MESSAGE_TYPE_PLAIN }?.content
            date.text = item.lastItem?.let {
                CalendarUtils.getDeyOfWeekIfInThisWeekOtherwiseGetDate(it.createdAt, ChatThreadsConstants.DATE_PATTERN)
            }
            // The listener is set on each bind, so a recycled holder opens the thread it now
            // shows.
            itemView.setOnClickListener {
                startActivity(ChatActivity.getIntent(this@ThreadsListActivity, item.thread.id, item.thread.name,
                    item.thread.oneDirectionalChat))
            }
        }
    }

    private companion object {
        const val TAG = "ThreadsListActivity"
    }
}
