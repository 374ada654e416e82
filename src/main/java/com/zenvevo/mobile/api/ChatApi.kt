package com.zenvevo.mobile.api

import com.zenvevo.mobile.model.GetChatMessagesResponse
import com.zenvevo.mobile.model.HasNewMessageResponse
import com.zenvevo.mobile.model.ThreadsListResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The support chat on the threads server (ThreadsNetworkModule.retrofit); the JWT header names
 * the user.
 */
interface ChatApi {

	/** The id of the newest message in any of the user's threads (null when there is none). */
	@GET("chat/has-new-message")
	fun hasNewMessage(): Call<HasNewMessageResponse>

	/** The user's threads with their messages, and the ids of messages removed since. */
	@GET("chat/threads")
	suspend fun getThreads(): ThreadsListResponse

	/** The thread's messages newer than lastMessageId (all of them when it is null). */
	@GET("chat/threads/{threadId}/messages")
	suspend fun getMessages(
		@Path("threadId") threadId: Long,
		@Query("after") lastMessageId: Long?
	): GetChatMessagesResponse
}
