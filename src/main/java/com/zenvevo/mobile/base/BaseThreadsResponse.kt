package com.zenvevo.mobile.base

import com.google.gson.annotations.SerializedName

/**
 * Common part of the chat threads server's answers: "error" is null (or absent) on success.
 */
open class BaseThreadsResponse {
	/**
	 * Typed Any because callers only test it against null and never read its content.
	 */
	@SerializedName("error")
	var error: Any? = null
}
