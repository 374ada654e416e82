/*
 * Two Room observers drive the adapter: a Pager over the thread's stored rows and a flow of the
 * thread's seen mark. History from the server and socket events only insert into Room and refresh,
 * so the list never shows server data directly. Socket listeners live from onCreate to onDestroy.
 * In-thread and out-of-thread events bracket each resume and pause. Button messages are parsed
 * from their content and open a main-screen tab or the buy-credit screen.
 */
package com.zenvevo.mobile.chat

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.nkzawa.emitter.Emitter
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.zenvevo.AVTMobile.App
import com.zenvevo.AVTMobile.R
import com.zenvevo.AVTMobile.account.payments.BuyCreditActivity
import com.zenvevo.AVTMobile.activities.BaseActivity
import com.zenvevo.AVTMobile.activities.MainActivity
import com.zenvevo.AVTMobile.utils.SocketManager
import com.zenvevo.mobile.api.ChatApi
import com.zenvevo.mobile.db.room.BlueeDatabase
import com.zenvevo.mobile.exception.ThreadsApiException
import com.zenvevo.mobile.model.ChatButtonContent
import com.zenvevo.mobile.model.ChatItem
import com.zenvevo.mobile.model.MessageSocketRequest
import com.zenvevo.mobile.model.MessageSocketResponse
import com.zenvevo.mobile.model.SocketInThreadRequest
import com.zenvevo.mobile.model.SocketThreadOutRequest
import com.zenvevo.mobile.model.ThreadRemovedSocketResponse
import com.zenvevo.mobile.network.ThreadsNetworkModule
import com.zenvevo.mobile.slidingTabs.ViewPagerAdapter
import com.zenvevo.mobile.util.ChatThreadsConstants
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * One support thread: its messages from Room (kept up to date from the server's history and the
 * socket's "message" events), sending over the socket, the seen mark of the last outgoing message
 * and the buttons the support agent sends. One-directional threads have no input bar.
 */
class ChatActivity : BaseActivity(), ChatAdapter.OnImageClickListener, ChatAdapter.OnIncomingButtonCLickListener {

    companion object {
        private const val TAG = "ChatActivity"
        private const val EXTRA_THREAD_ID = "thread_id"
        private const val EXTRA_THREAD_NAME = "thread_name"
        private const val EXTRA_ONE_DIRECTIONAL = "one_directional"

        /**
         * This is the only intent form onCreate reads. A missing thread id becomes 0 and a missing
         * name an empty title.
         */
        fun getIntent(context: Context, threadId: Long, threadName: String?, oneDirectional: Boolean): Intent =
            Intent(context, ChatActivity::class.java)
                .putExtra(EXTRA_THREAD_ID, threadId)
                .putExtra(EXTRA_THREAD_NAME, threadName)
                .putExtra(EXTRA_ONE_DIRECTIONAL, oneDirectional)
    }

    private val gson = GsonBuilder().create()
    private val database = BlueeDatabase.getInstance()
    private val socketManager = SocketManager.getInstance()
    private val adapter = ChatAdapter(this, this)
    /**
     * Set from the intent in onCreate before any socket listener is added; both listeners compare
     * incoming thread ids against it.
     */
    private var threadId = 0L
    private var threadName = ""
    private lateinit var messages: RecyclerView

    private val onMessage = Emitter.Listener { args ->
        val response = gson.fromJson(args[0].toString(), MessageSocketResponse::class.java)
        // args[0] is the event's JSON payload, read back through toString before Gson parses it.
        val item = ChatItem.from(response)
        // Messages for other threads are dropped. Storing runs in lifecycleScope, so it stops when
        // the activity is destroyed.
        if (item.threadId == threadId) {
            lifecycleScope.launch { store(listOf(item)) }
        }
    }

    private val onThreadRemoved = Emitter.Listener { args ->
        val response = gson.fromJson(args[0].toString(), ThreadRemovedSocketResponse::class.java)
        // When the server removes the open thread, the screen closes. finish is posted to the main
        // thread.
        if (response.threadId == threadId) runOnUiThread { finish() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        threadId = intent.getLongExtra(EXTRA_THREAD_ID, 0)
        threadName = intent.getStringExtra(EXTRA_THREAD_NAME) ?: ""
        configureToolbar(R.id.chat_toolbar, R.mipmap.toolbar_close)
        title = threadName

        messages = findViewById(R.id.chat_messages)
        // stackFromEnd keeps a short conversation at the bottom, next to the input bar.
        messages.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        messages.adapter = adapter
        // After each load the last outgoing row (the only one showing sent/seen) is found again,
        // and the list moves to the newest message.
        adapter.addOnPagesUpdatedListener {
            val previous = adapter.lastOutgoingItemPosition
            // Placeholders are off, so the snapshot holds loaded rows only. indexOfLast gives -1
            // when none is outgoing. For example, rows in, out, in, out give 3.
            adapter.lastOutgoingItemPosition = adapter.snapshot().indexOfLast { it?.type?.isOutgoing == true }
            // The old row is redrawn only if it still exists so it can drop its mark. For example,
            // previous 7 with 5 items is skipped.
            if (previous != adapter.lastOutgoingItemPosition && previous in 0 until adapter.itemCount) {
                adapter.notifyItemChanged(previous)
            }
            if (adapter.lastOutgoingItemPosition >= 0) adapter.notifyItemChanged(adapter.lastOutgoingItemPosition)
            if (adapter.itemCount > 0) messages.scrollToPosition(adapter.itemCount - 1)
        }

        // One-directional threads hide the whole bar, so no send listener is attached.
        if (intent.getBooleanExtra(EXTRA_ONE_DIRECTIONAL, false)) {
            findViewById<View>(R.id.chat_input_bar).visibility = View.GONE
        } else {
            val input = findViewById<EditText>(R.id.chat_input)
            findViewById<View>(R.id.chat_send).setOnClickListener { sendMessage(input) }
        }

        lifecycleScope.launch {
            // The factory lambda runs again on every refresh, so each store builds a fresh page
            // source over the same query. collectLatest cancels a submitData still running when
            // newer data arrives.
            Pager(PagingConfig(pageSize = 50, enablePlaceholders = false)) {
                database.chatItemDao().getAllItems(threadId)
            }.flow.collectLatest { adapter.submitData(it) }
        }
        lifecycleScope.launch {
            database.lastSeenMessageDao().getByThreadIdFlow(threadId).collect {
                // A thread with no seen row maps to -1.
                adapter.lastSeenMessageId = it?.lastSeenMessageId ?: -1
                // Only the last outgoing row shows the seen mark, so only that row is redrawn.
                if (adapter.lastOutgoingItemPosition >= 0) adapter.notifyItemChanged(adapter.lastOutgoingItemPosition)
            }
        }

        // Listeners are added before loadHistory starts, so messages arriving during the fetch are
        // still stored.
        socketManager.on(SocketManager.ON_MESSAGE, onMessage)
        socketManager.on(SocketManager.ON_THREAD_REMOVED, onThreadRemoved)
        loadHistory()
    }

    /** Adds the thread's messages newer than the last stored one. */
    private fun loadHistory() {
        lifecycleScope.launch {
            try {
                // The newest stored message id is the "after" cursor. With nothing stored it is
                // null and the whole thread is fetched.
                val lastItem = database.chatItemDao().getLastItemForThread(threadId)
                val response = ThreadsNetworkModule.retrofit.create(ChatApi::class.java)
                    .getMessages(threadId, lastItem?.messageId)
                // An error answer ends in the same log line as a network failure, and nothing is
                // stored.
                if (response.error != null) throw ThreadsApiException()
                store(response.payload.map { ChatItem.from(it) })
            } catch (e: Exception) {
                Log.e(TAG, "messages not loaded", e)
            }
        }
    }

    /**
     * Stores the messages, then the list reloads itself: Room may miss a write made while a page
     * source is still being set up.
     */
    private suspend fun store(items: List<ChatItem>) {
        database.chatItemDao().insertAll(items)
        adapter.refresh()
    }

    /** The message goes to the server, which echoes it back with its id as a "message" event. */
    private fun sendMessage(input: EditText) {
        // Surrounding whitespace is trimmed. Blank input sends nothing and leaves the field as it
        // is.
        val content = input.text.toString().trim()
        if (content.isEmpty()) return
        val request = MessageSocketRequest(phoneNumber(), threadId, ChatThreadsConstants.MESSAGE_TYPE_PLAIN, content)
        socketManager.emit(SocketManager.EMIT_MESSAGE, JSONObject(gson.toJson(request)))
        // The field is cleared at once. The row itself appears only when the server's echo is
        // stored.
        input.text = null
    }

    /**
     * Strips "+" from the stored number, so "+44123" becomes "44123". Gives an empty string when
     * no number is stored.
     */
    private fun phoneNumber(): String = App.getInstance().preferences.phoneNumber?.replace("+", "") ?: ""

    override fun onResume() {
        super.onResume()
        // Tells the server the user is viewing this thread while the screen is in front. onPause
        // sends the matching out-of-thread event.
        socketManager.emit(SocketManager.EMIT_IN_THREAD,
            JSONObject(gson.toJson(SocketInThreadRequest(threadId, threadName, phoneNumber()))))
    }

    override fun onPause() {
        socketManager.emit(SocketManager.EMIT_OUT_OF_THREAD,
            JSONObject(gson.toJson(SocketThreadOutRequest(threadId, threadName, phoneNumber()))))
        super.onPause()
    }

    override fun onDestroy() {
        // Removes the same listener instances added in onCreate, so a destroyed activity no longer
        // stores messages or finishes.
        socketManager.off(SocketManager.ON_MESSAGE, onMessage)
        socketManager.off(SocketManager.ON_THREAD_REMOVED, onThreadRemoved)
        super.onDestroy()
    }

    override fun onImageClick(imageView: ImageView, url: String?) {
        adapter.showOpenUrlDialog(this, url)
    }

    /** Routes a button by its screen key: a main-screen tab, or the buy-credit screen. */
    override fun onIncomingButtonClick(item: ChatItem) {
        // Quoted content is unwrapped as ChatAdapter does before parsing.
        val contentData = if (item.content.startsWith('"') || item.content.startsWith('\'')) {
            // Drops the first and last character, so '{x}' in single quotes becomes {x}.
            item.content.substring(1, item.content.length - 1)
        } else {
            item.content
        }
        // Malformed JSON gives null. A null content or key, like an unknown key, matches no
        // branch, and the click does nothing.
        val content = try { gson.fromJson(contentData, ChatButtonContent::class.java) } catch (e: JsonSyntaxException) { null }
        when (content?.screen?.key) {
            ChatThreadsConstants.KEY_TOP_UP_SCREEN -> openTab(ViewPagerAdapter.Tab.TOP_UP)
            ChatThreadsConstants.KEY_EARN_SCREEN -> openTab(ViewPagerAdapter.Tab.CREDITS)
            ChatThreadsConstants.KEY_CALLS_SCREEN -> openTab(ViewPagerAdapter.Tab.CALLS)
            // The add-balance and redeem-code keys both open BuyCreditActivity.
            ChatThreadsConstants.KEY_ADD_BALANCE_SCREEN, ChatThreadsConstants.KEY_REDEEM_A_CODE_SCREEN ->
                startActivity(Intent(this, BuyCreditActivity::class.java))
        }
    }

    /** Back to the main screen below (the screens above it close), on that tab. */
    private fun openTab(tab: ViewPagerAdapter.Tab) {
        // CLEAR_TOP with SINGLE_TOP closes the screens above an existing MainActivity and hands it
        // this intent instead of creating a new one. landing_tab names the tab to show.
        startActivity(Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("landing_tab", tab.tabName))
        // Closes the chat even when no MainActivity was below it to clear.
        finish()
    }
}
