/*
 * Builds the Retrofit client for the main API, using Gson for bodies and the base URL resolved
 * through ServerUrl.of. Each retrofit() call creates a new Retrofit instance, OkHttp client and
 * interceptor.
 */
package com.zenvevo.mobile.network

import com.zenvevo.AVTMobile.App
import com.zenvevo.AVTMobile.utils.ServerUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object NetworkModule {
	fun retrofit(): Retrofit {
		return Retrofit.Builder()
			.baseUrl(baseUrl())
			.addConverterFactory(GsonConverterFactory.create())
			.client(okHttp())
			.build()
	}

	private fun okHttp(): OkHttpClient {
		return OkHttpClient.Builder()
			.addInterceptor(requestInterceptor())
			.build()
	}

	private fun requestInterceptor(): Interceptor {
		return Interceptor { chain ->
			val request = chain.request()
			// Sets the app's User-Agent on every request, replacing any earlier value, and copies
			// the method and body unchanged.
			val newRequest = request.newBuilder()
				.header("User-Agent", App.getInstance().getUserAgent())
				.method(request.method, request.body)
				.build()
			chain.proceed(newRequest)
		}
	}

	private fun baseUrl(): String {
		return ServerUrl.of("https://api.service.example")
	}
}
