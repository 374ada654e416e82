package com.zenvevo.mobile.api

import com.zenvevo.AVTMobile.authentication.models.AuthenticationThreadsResponse
import com.zenvevo.AVTMobile.authentication.models.LogoutThreadsResponse
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * Sign-in to the chat threads server (ThreadsNetworkModule.retrofit): a JWT for the device and
 * phone number, and its logout.
 */
interface AuthenticationApi {

	/**
	 * Both calls are form-encoded POSTs; a null udid is left out of the form by Retrofit rather
	 * than sent empty.
	 */
	@FormUrlEncoded
	@POST("auth/generate-jwt")
	fun generateJwt(
		@Field("udid") udid: String?,
		@Field("phoneNumber") phoneNumber: String
	): Call<AuthenticationThreadsResponse>

	@FormUrlEncoded
	@POST("auth/logout")
	fun logout(@Field("udid") udid: String?): Call<LogoutThreadsResponse>
}
