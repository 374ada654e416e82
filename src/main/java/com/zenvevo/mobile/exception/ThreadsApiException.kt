/*
 * Unchecked exception with no message or cause, identified by its type alone.
 */
package com.zenvevo.mobile.exception

class ThreadsApiException : RuntimeException()
