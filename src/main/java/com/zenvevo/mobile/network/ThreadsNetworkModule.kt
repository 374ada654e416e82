/*
 * Holds the Retrofit client for the chat threads service, built once when the object is first
 * used. Its OkHttp client adds the stored JWT as the Authorization header when one exists.
 * ApiLogger is a logger for HttpLoggingInterceptor that pretty-prints JSON lines under one tag.
 */
package com.zenvevo.mobile.network

import android.util.Log
import com.zenvevo.AVTMobile.App
import com.zenvevo.AVTMobile.utils.ServerUrl
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ThreadsNetworkModule {

	private const val CHAT_THREADS_BASE_URL = "https://threads.example/mobile/"

	val retrofit: Retrofit = Retrofit.Builder()
		.baseUrl(ServerUrl.of(CHAT_THREADS_BASE_URL))
		.addConverterFactory(GsonConverterFactory.create())
		.client(okHttp())
		.build()

	private fun okHttp(): OkHttpClient {
		return OkHttpClient.Builder()
			.addInterceptor(requestInterceptor())
			.build()
	}

	private fun requestInterceptor(): Interceptor {
		return Interceptor { chain ->
			val request = chain.request()
			val newRequest = request.newBuilder()
			// The token is read on each request, so a token saved after startup is picked up. With
			// no token, the request goes out without Authorization, and a present token is sent
			// exactly as stored.
			val jwtToken = App.getInstance().preferences.getJwtToken()
			jwtToken?.let { token ->
				newRequest.header("Authorization", token)
			}
			chain.proceed(newRequest.build())
		}
	}

	private object ApiLogger : HttpLoggingInterceptor.Logger {

		private val gson = GsonBuilder()
			.setPrettyPrinting()
			.create()

		private const val logTag = "ChatThreadsOkHttp"

		override fun log(message: String) {

			// Only JSON bodies are pretty-printed; anything else is logged as is
			if (!message.startsWith('{') && !message.startsWith('['))
			{
				Log.d(logTag, message)
				return
			}

			try {
				var prettyPrintJson = gson.toJson(
					JsonParser.parseString(message)
				)
				Log.d(logTag, prettyPrintJson)
			} catch (e: JsonSyntaxException) {
				// Text that starts like JSON but fails to parse is logged unchanged.
				Log.d(logTag, message)
			}
		}
	}
}
