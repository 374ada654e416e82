package com.zenvevo.AVTMobile.authentication.models;

import com.zenvevo.mobile.base.BaseThreadsResponse;

/**
 * Answer of the chat threads server's logout; only its error is read.
 */
public class LogoutThreadsResponse extends BaseThreadsResponse {
}
