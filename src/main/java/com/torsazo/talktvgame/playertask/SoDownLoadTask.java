/*
 * Downloads a zip to dirPath/fileName and extracts every file entry, flattened, into dirPath. The
 * zip is then deleted whether or not extraction succeeded. dirPath is kept in a field so that
 * onPostExecute can pass it to onNetEnd as the msg argument.
 */
package com.torsazo.talktvgame.playertask;

import android.os.AsyncTask;

import com.torsazo.talktvgame.net.NetConnectionListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 下载解码库压缩包 (url, 目录, 文件名)，把其中的 .so 解压到该目录下；
 * onNetEnd 的结果 0 成功，1 失败，result 为目录
 */
public class SoDownLoadTask extends AsyncTask<String, Void, Integer> {

	private NetConnectionListener listener;
	private String requestType;
	private String dirPath;

	public SoDownLoadTask(NetConnectionListener listener, String requestType) {
		this.listener = listener;
		this.requestType = requestType;
	}

	@Override
	protected void onPreExecute() {
		listener.onNetBegin(requestType, false);
	}

	@Override
	protected Integer doInBackground(String... params) {
		// Assigned first, so onPostExecute reports the directory even when the download fails.
		dirPath = params[1];
		File zip = new File(dirPath, params[2]);
		try {
			InputStream net = new URL(params[0]).openStream();
			// copy closes the file output, and the network stream is closed on the next line.
			copy(net, new FileOutputStream(zip));
			net.close();
			ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				if (!entry.isDirectory()) {
					// 只取文件名，库文件直接放在目录下
					String name = new File(entry.getName()).getName();
					copy(in, new FileOutputStream(new File(dirPath, name)));
				}
			}
			in.close();
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return 1;
		} finally {
			// Runs on both success and failure. It removes only the archive and leaves the
			// extracted files in place.
			zip.delete();
		}
	}

	/** 写完关闭 out，in 由调用处关闭 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		// Copies in 8 KB chunks until read returns -1. For a ZipInputStream, -1 marks the end of
		// the current entry, so the caller's loop can move on to the next entry.
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		out.close();
	}

	@Override
	protected void onPostExecute(Integer result) {
		listener.onNetEnd(result, dirPath, requestType, false);
	}

	@Override
	protected void onCancelled() {
		listener.onCancel(requestType, false);
	}
}
