package com.zenvevo.AVTMobile.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * The image loader's downloader: an image address that carries credentials, as in
 * https://user:password@host/icon.png, is fetched with them as HTTP Basic authorization.
 */
public class AuthImageDownloader extends BaseImageDownloader {

    public AuthImageDownloader(Context context, int connectTimeout, int readTimeout) {
        super(context, connectTimeout, readTimeout);
    }

    @Override
    protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
        HttpURLConnection connection = super.createConnection(url, extra);
        String userInfo = Uri.parse(url).getUserInfo();
        if (userInfo != null) {
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.encodeToString(userInfo.getBytes("UTF-8"), Base64.NO_WRAP));
        }
        return connection;
    }
}
