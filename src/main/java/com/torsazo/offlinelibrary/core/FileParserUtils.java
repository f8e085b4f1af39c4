/*
 * Reads init.m3u8 from the task directory as trimmed, non-blank lines and interprets it in one of
 * two ways. parseM3u8 detects a master playlist and points initUrl at its first variant, so the
 * caller downloads again. parseM3u8Segs turns a media playlist into SegInfo entries with absolute
 * URLs and durations. Relative URIs are resolved against initUrl, so initUrl must still be the
 * address init.m3u8 came from.
 */
package com.torsazo.offlinelibrary.core;

import com.torsazo.offlinecachelibrary.entity.SegInfo;
import com.torsazo.offlinelibrary.entity.DownloadInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * 解析任务目录里下载的播放列表 init.m3u8；相对地址按 initUrl 补全
 */
public class FileParserUtils {

	/**
	 * 主播放列表（#EXT-X-STREAM-INF）时把 initUrl 换成其中第一个子列表的地址并返回 true，
	 * 需要重新下载；片段列表返回 false
	 */
	public static boolean parseM3u8(DownloadInfo info) {
		ArrayList<String> lines = readLines(info);
		// The loop stops one line early because the variant URI is on the line after the tag; a
		// tag on the last line is ignored.
		for (int i = 0; i < lines.size() - 1; i++) {
			if (lines.get(i).startsWith("#EXT-X-STREAM-INF")) {
				info.initUrl = resolve(info.initUrl, lines.get(i + 1));
				return true;
			}
		}
		return false;
	}

	/** 片段列表放进 segInfos；segStep、breakPoint 不动，续传靠它们 */
	public static void parseM3u8Segs(DownloadInfo info) {
		ArrayList<SegInfo> segs = new ArrayList<SegInfo>();
		String time = null;
		for (String line : readLines(info)) {
			if (line.startsWith("#EXTINF:")) {
				// "#EXTINF:10.0,title" gives "10.0".
				time = line.substring(8).split(",")[0].trim();
			} else if (time != null && !line.startsWith("#")) {
				SegInfo seg = new SegInfo();
				seg.downloadUrl = resolve(info.initUrl, line);
				seg.timeLength = time;
				segs.add(seg);
				time = null;
			}
		}
		info.segInfos = segs;
	}

	/** 非空行，去掉首尾空白；读不到时为空 */
	private static ArrayList<String> readLines(DownloadInfo info) {
		ArrayList<String> lines = new ArrayList<String>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(
					new File(DownloadUtils.getFileDir(info), DownloadUtils.INIT_M3U8)), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().length() > 0) {
					lines.add(line.trim());
				}
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return lines;
	}

	private static String resolve(String base, String url) {
		try {
			return new URL(new URL(base), url).toString();
		} catch (MalformedURLException e) {
			return url;
		}
	}
}
