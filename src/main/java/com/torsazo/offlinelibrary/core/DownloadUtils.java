/*
 * Does the disk and network I/O for cache tasks. getFileDir builds and creates the per-task
 * directory under sdCardfileDir, which must be set first, and every other file lives there. Resume
 * state is a Properties file written by updateDownloadInfoFile and read back by readLocalInfoData.
 * Segment and MP4 downloads share one helper that opens HTTP with an optional Range start and
 * appends to the partial file. After each buffer it posts a progress Message and stops early on
 * the DownloadManager pause or delete flags or a thread interrupt, returning a DownloadManager
 * status code.
 */
package com.torsazo.offlinelibrary.core;

import android.os.Handler;
import android.os.Message;

import com.torsazo.offlinecachelibrary.entity.SegInfo;
import com.torsazo.offlinelibrary.entity.DownloadInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Properties;

/**
 * 缓存文件的读写：任务目录为 sdCardfileDir/节目id_剧集id，其中有续传信息文件 info、
 * 下载的原始播放列表 init.m3u8、片段 0.ts 1.ts ...、本地播放列表 localgame.m3u8 或 mp4 文件 game.flv
 */
public class DownloadUtils {

	/** 缓存目录，见 CommonUtils.getCachePath */
	public static String sdCardfileDir;

	static final String INIT_M3U8 = "init.m3u8";
	private static final String INFO_FILE = "info";
	/**
	 * Used as both the connect timeout and the read timeout, in milliseconds.
	 */
	private static final int TIMEOUT = 15000;

	public static DownloadInfo.UrlType getUrlType(String url) {
		if (url != null) {
			String path = url.split("\\?")[0].toLowerCase();
			if (path.endsWith(".mp4") || path.endsWith(".flv")) {
				return DownloadInfo.UrlType.TYPE_MP4;
			}
		}
		return DownloadInfo.UrlType.TYPE_M3U8;
	}

	public static String getFileDir(DownloadInfo info) {
		// For example, programId 12 and subProgramId 3 give sdCardfileDir/12_3; the directory is
		// created if needed on every call.
		File dir = new File(sdCardfileDir, info.programId + "_" + info.subProgramId);
		dir.mkdirs();
		return dir.getPath();
	}

	/** 读出续传信息；没有信息文件时不变 */
	public static void readLocalInfoData(DownloadInfo info) {
		File file = new File(getFileDir(info), INFO_FILE);
		if (!file.isFile()) {
			return;
		}
		Properties p = new Properties();
		try {
			InputStream in = new FileInputStream(file);
			p.load(in);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// A missing initUrl keeps the current value. Missing numbers become 0, and a missing flag
		// becomes false because parseBoolean(null) is false.
		info.initUrl = p.getProperty("initUrl", info.initUrl);
		info.segStep = Integer.parseInt(p.getProperty("segStep", "0"));
		info.segCount = Integer.parseInt(p.getProperty("segCount", "0"));
		info.breakPoint = Integer.parseInt(p.getProperty("breakPoint", "0"));
		info.isDownloadedInitM3u8 = Boolean.parseBoolean(p.getProperty("isDownloadedInitM3u8"));
		info.initUrlDownloadTime = Long.parseLong(p.getProperty("initUrlDownloadTime", "0"));
	}

	public static void updateDownloadInfoFile(DownloadInfo info) {
		Properties p = new Properties();
		// Properties, being a Hashtable, rejects null values, so initUrl is written only when it
		// is set.
		if (info.initUrl != null) {
			p.setProperty("initUrl", info.initUrl);
		}
		p.setProperty("segStep", String.valueOf(info.segStep));
		p.setProperty("segCount", String.valueOf(info.segCount));
		p.setProperty("breakPoint", String.valueOf(info.breakPoint));
		p.setProperty("isDownloadedInitM3u8", String.valueOf(info.isDownloadedInitM3u8));
		p.setProperty("initUrlDownloadTime", String.valueOf(info.initUrlDownloadTime));
		p.setProperty("state", String.valueOf(info.state));
		try {
			// Each call rewrites the whole file with the current values.
			OutputStream out = new FileOutputStream(new File(getFileDir(info), INFO_FILE));
			p.store(out, null);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** 用下载好的片段写本地播放列表 localgame.m3u8 */
	public static void createLocalM3U8File(DownloadInfo info) {
		try {
			PrintWriter out = new PrintWriter(new File(getFileDir(info), "localgame.m3u8"), "UTF-8");
			out.println("#EXTM3U");
			// 片段文件名同 downloadVideo：索引.ts
			for (int i = 0; i < info.segInfos.size(); i++) {
				// The duration is written back exactly as parsed from the source playlist.
				out.println("#EXTINF:" + info.segInfos.get(i).timeLength + ",");
				// Names are relative, so a player resolves them against the local playlist's own
				// address.
				out.println(i + ".ts");
			}
			out.println("#EXT-X-ENDLIST");
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** 下载 initUrl 的播放列表到 init.m3u8 */
	public static boolean downInitData(DownloadInfo info) {
		try {
			HttpURLConnection conn = open(info.initUrl, 0);
			// Any status other than 200 counts as failure and nothing is written.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			// copy closes both streams when it finishes.
			copy(conn.getInputStream(), new FileOutputStream(new File(getFileDir(info), INIT_M3U8)));
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 从断点下载一个片段到 fileDir/索引.ts，breakPoint 随写入增加；
	 * 进度消息 arg1 为片段已下字节，arg2 为片段大小（未知时 -1）
	 */
	public static int downloadVideo(SegInfo seg, Handler handler) {
		// The index.ts naming must match what createLocalM3U8File writes.
		File file = new File(seg.fileDir, seg.index + ".ts");
		seg.locationFile = file.getPath();
		// Resume from no further than the bytes on disk. A stored breakPoint of 5000 with a
		// 4096-byte file resumes at 4096, leaving no gap.
		seg.breakPoint = Math.min(seg.breakPoint, file.length());
		int ret = download(seg.downloadUrl, file, seg.breakPoint, handler,
				DownloadManager.DOWNLOAD_PROGRESS, seg);
		if (ret == DownloadManager.DOWNLOAD_SEG_OK) {
			// isDownloaded and dataLength are set only on success; pauses and failures leave them
			// unchanged.
			seg.isDownloaded = true;
			seg.dataLength = file.length();
		}
		return ret;
	}

	/** 下载mp4到任务目录的 game.flv，从已下的长度续传 */
	public static int downloadMp4Data(DownloadInfo info, Handler handler) {
		// Resumes from the current file length; a new file has length 0, so no Range header is
		// sent.
		File file = new File(getFileDir(info), "game.flv");
		int ret = download(info.initUrl, file, file.length(), handler,
				DownloadManager.DOWNLOAD_MP4_PROGRESS, null);
		// For MP4 a timeout is reported as a plain failure; segment callers receive the timeout
		// code separately.
		return ret == DownloadManager.DOWNLOAD_SEG_SOCKETTIMEOUT ? DownloadManager.DOWNLOAD_SEG_FAIL : ret;
	}

	/** seg 不为 null 时把写入的字节数记到它的 breakPoint */
	private static int download(String url, File file, long from, Handler handler, int what,
			SegInfo seg) {
		try {
			HttpURLConnection conn = open(url, from);
			int code = conn.getResponseCode();
			// A 200 means the server ignored Range and sent the whole body, so counting restarts
			// at 0 and the file is truncated instead of appended.
			if (code == HttpURLConnection.HTTP_OK) {
				from = 0;
			} else if (code != HttpURLConnection.HTTP_PARTIAL) {
				return DownloadManager.DOWNLOAD_SEG_FAIL;
			}
			// total is the full file size. For example, from 4096 with a Content-Length of 6000
			// gives 10096; an unknown length gives -1.
			long total = conn.getContentLength() < 0 ? -1 : from + conn.getContentLength();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file, from > 0);
			byte[] buffer = new byte[8192];
			long done = from;
			int len;
			try {
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					done += len;
					if (seg != null) {
						// breakPoint follows each write, so after a pause it equals the bytes
						// actually on disk.
						seg.breakPoint = done;
					}
					Message.obtain(handler, what, (int) done, (int) total).sendToTarget();
					// The flags are checked only after a buffer has been written, so stopping
					// keeps everything read so far.
					if (DownloadManager.download_pause) {
						return DownloadManager.DOWNLOAD_SEG_PAUSE;
					}
					if (DownloadManager.download_delete || Thread.currentThread().isInterrupted()) {
						return DownloadManager.DOWNLOAD_SEG_STOP;
					}
				}
			} finally {
				// Both streams are closed on the early pause and stop returns as well.
				out.close();
				in.close();
			}
			// Success needs either an unknown length or an exact byte count; a body that ends
			// short returns FAIL.
			return total < 0 || done == total ? DownloadManager.DOWNLOAD_SEG_OK
					: DownloadManager.DOWNLOAD_SEG_FAIL;
		} catch (SocketTimeoutException e) {
			// This catch must come before IOException, its superclass, so that timeouts get their
			// own code.
			return DownloadManager.DOWNLOAD_SEG_SOCKETTIMEOUT;
		} catch (IOException e) {
			e.printStackTrace();
			return DownloadManager.DOWNLOAD_SEG_FAIL;
		}
	}

	private static HttpURLConnection open(String url, long from) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		// A fresh start sends no Range header and expects a plain 200.
		if (from > 0) {
			conn.setRequestProperty("Range", "bytes=" + from + "-");
		}
		return conn;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		in.close();
		out.close();
	}
}
