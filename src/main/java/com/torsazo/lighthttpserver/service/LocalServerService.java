/*
 * Runs a small HTTP file server bound to localhost on port 38348 so that cached media files can be
 * fetched by URL path. onStartCommand opens the listening socket at most once per service
 * instance, when the bundle carries command 1. A background thread then loops on accept and gives
 * each connection its own thread. Each connection reads the request line and headers, looks the
 * path up under the storage roots, answers 404, 200 or 206 with the file bytes, and closes.
 * onDestroy closes the listening socket, which makes accept throw and ends the loop.
 */
package com.torsazo.lighthttpserver.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.torsazo.offlinelibrary.util.CommonUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

/**
 * 本地HTTP服务器，让播放器播放缓存的文件：localhost:38348 上 GET /TVFan/cache/目录/文件，
 * 在各存储根目录下找该路径的文件，支持 Range。extra "bundle" {command 1} 启动。
 */
public class LocalServerService extends Service {

	private static final String TAG = "LocalServerService";
	private static final int PORT = 38348;
	private ServerSocket serverSocket;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Bundle bundle = intent == null ? null : intent.getBundleExtra("bundle");
		// The null check stops repeated start commands from binding a second socket to the same
		// port while one is already listening.
		if (bundle != null && bundle.getInt("command") == 1 && serverSocket == null) {
			try {
				serverSocket = new ServerSocket(PORT, 50, InetAddress.getByName("localhost"));
				// The thread gets its own reference, so the accept loop keeps working on this
				// socket even after onDestroy sets the field to null.
				final ServerSocket socket = serverSocket;
				new Thread(TAG) {
					@Override
					public void run() {
						accept(socket);
					}
				}.start();
			} catch (IOException e) {
				Log.e(TAG, "cannot listen on " + PORT, e);
			}
		}
		return START_NOT_STICKY;
	}

	private void accept(ServerSocket socket) {
		// The loop ends only when accept throws, for example after onDestroy closes the socket.
		while (true) {
			try {
				final Socket client = socket.accept();
				new Thread(TAG) {
					@Override
					public void run() {
						serve(client);
					}
				}.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket client) {
		try {
			// ISO-8859-1 maps every byte to one char, so header bytes are read without any
			// decoding changes.
			BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
			// If the client closes before sending anything, readLine returns null and
			// String.valueOf turns it into "null". That splits into one element, so the request
			// falls to the 404 branch.
			String[] request = String.valueOf(reader.readLine()).split(" ");
			long from = 0;
			String line;
			// Headers are read up to the blank line that ends them, or to end of stream.
			while ((line = reader.readLine()) != null && line.length() > 0) {
				if (line.toLowerCase().startsWith("range:")) {
					// Only the start of the range is used: "Range: bytes=500-999" gives from =
					// 500, and the response still runs to the end of the file.
					from = Long.parseLong(line.replaceAll("\\D*(\\d+)-.*", "$1"));
				}
			}
			// The query string is dropped before lookup: "/a/b.ts?x=1" is looked up as "/a/b.ts".
			File file = request.length > 1 ? find(request[1].split("\\?")[0]) : null;
			OutputStream out = client.getOutputStream();
			if (file == null || !"GET".equals(request[0])) {
				out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
			} else {
				long length = file.length();
				// The clamp keeps Content-Length from going negative. For example, length 1000 and
				// from 400 give 206, "Content-Range: bytes 400-999/1000" and Content-Length 600.
				from = Math.min(from, length);
				String head = (from > 0 ? "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes " + from + "-"
						+ (length - 1) + "/" + length + "\r\n" : "HTTP/1.1 200 OK\r\n")
						+ "Content-Type: " + type(file.getName()) + "\r\nContent-Length: " + (length - from)
						+ "\r\nConnection: close\r\n\r\n";
				out.write(head.getBytes("ISO-8859-1"));
				InputStream in = new FileInputStream(file);
				// This positions the stream at the requested start so that the body matches the
				// Content-Range sent above.
				in.skip(from);
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				in.close();
			}
			out.flush();
		} catch (IOException e) {
			Log.e(TAG, "serve", e);
		} finally {
			try {
				// The socket is closed on every path, which matches the "Connection: close" header
				// sent in every response.
				client.close();
			} catch (IOException e) {
			}
		}
	}

	/** 设置里可选的各存储根目录下，第一个有此文件的 */
	private File find(String path) {
		ArrayList<String> roots = CommonUtils.getStoragePath(this);
		for (String root : roots) {
			File file = new File(root + path);
			if (file.isFile()) {
				return file;
			}
		}
		return null;
	}

	private static String type(String name) {
		if (name.endsWith(".m3u8")) {
			return "application/vnd.apple.mpegurl";
		} else if (name.endsWith(".ts")) {
			return "video/mp2t";
		} else if (name.endsWith(".flv")) {
			return "video/x-flv";
		}
		return "application/octet-stream";
	}

	@Override
	public void onDestroy() {
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
			}
			serverSocket = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
