/*
 * Gson model of an authentication reply whose "payload" object carries a "token" string, read as
 * getPayload().getToken(); a missing key leaves that field null.
 */
package com.zenvevo.AVTMobile.authentication.models;

import com.zenvevo.mobile.base.BaseThreadsResponse;
import com.google.gson.annotations.SerializedName;

public class AuthenticationThreadsResponse extends BaseThreadsResponse {
    public static class Payload {
        @SerializedName("token")
        private String token;

        public String getToken() {
            return token;
        }
    }

    @SerializedName("payload")
    private Payload payload;

    public Payload getPayload() {
        return payload;
    }
}
