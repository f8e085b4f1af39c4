/*
 * A blocking HTTP POST helper called by BaseTask.send. Because it blocks, it must run off the main
 * thread.
 */
package com.torsazo.talktvgame.net;

import android.content.Context;
import android.text.TextUtils;

import com.torsazo.talktvgame.entity.Constants;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetUtil {

	/**
	 * 以POST方式把请求JSON发到服务器，返回响应内容；请求为空或任何失败时返回null
	 * 
	 * @param url 为null时使用默认接口地址
	 */
	public static String execute(Context context, String request, String url) {
		// A null or empty request returns null without opening any connection.
		if (TextUtils.isEmpty(request)) {
			return null;
		}
		HttpURLConnection conn = null;
		try {
			// A null url falls back to the server_url resource.
			conn = (HttpURLConnection) new URL(url == null ? Constants
					.getServerUrl(context) : url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"application/json; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(request.getBytes("UTF-8"));
			out.close();
			// Any status other than 200 returns null, just as a network failure does, so callers
			// cannot tell the two apart.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			// Reads until end of stream, buffering the whole body in memory, then decodes it as
			// UTF-8.
			while ((len = in.read(buffer)) != -1) {
				body.write(buffer, 0, len);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// disconnect runs on every path, including the early return and exceptions.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
