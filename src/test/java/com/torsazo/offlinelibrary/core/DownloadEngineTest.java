package com.torsazo.offlinelibrary.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.torsazo.offlinelibrary.dao.AccessDownload;
import com.torsazo.offlinelibrary.entity.DownloadInfo;
import com.torsazo.offlinelibrary.entity.VideoFormat;
import com.torsazo.offlinelibrary.util.CommonUtils;
import com.torsazo.talktvgame.StandIn;
import com.torsazo.talktvgame.activity.OfflineCacheTest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadEngineTest {

	private Context ctx = RuntimeEnvironment.getApplication();
	private DownloadInfo info = OfflineCacheTest.job(101, 1001,
			OfflineCacheTest.VIDEO + "e1001/index.m3u8", 1, 0);
	private File dir;

	@Before
	public void setUp() {
		DownloadUtils.sdCardfileDir = CommonUtils.getCachePath(ctx);
		dir = new File(DownloadUtils.getFileDir(info));
	}

	@After
	public void tearDown() {
		OfflineCacheTest.reset();
	}

	private static void write(File file, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
	}

	private static byte[] read(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		byte[] data = new byte[(int) file.length()];
		int n = 0;
		while (n < data.length) {
			n += in.read(data, n, data.length - n);
		}
		in.close();
		return data;
	}

	@Test
	public void aMasterPlaylistLeadsToItsVariantAndSegmentsResolveAgainstIt() throws Exception {
		info.initUrl = "http://host/video/master.m3u8";
		write(new File(dir, "init.m3u8"), ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\n"
				+ "low/index.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=1600000\nhigh/index.m3u8\n").getBytes());
		assertTrue(FileParserUtils.parseM3u8(info));
		assertEquals("http://host/video/low/index.m3u8", info.initUrl);

		write(new File(dir, "init.m3u8"), ("#EXTM3U\n#EXT-X-TARGETDURATION:5\n#EXTINF:4.5,\n"
				+ "s0.ts\n\n#EXTINF:5, title\n/other/s1.ts\n#EXTINF:2,\nhttp://cdn/s2.ts\n"
				+ "#EXT-X-ENDLIST\n").getBytes());
		info.segStep = 2;
		info.breakPoint = 77;
		assertFalse(FileParserUtils.parseM3u8(info));
		FileParserUtils.parseM3u8Segs(info);
		assertEquals(3, info.segInfos.size());
		assertEquals("http://host/video/low/s0.ts", info.segInfos.get(0).downloadUrl);
		assertEquals("4.5", info.segInfos.get(0).timeLength);
		assertEquals("http://host/other/s1.ts", info.segInfos.get(1).downloadUrl);
		assertEquals("http://cdn/s2.ts", info.segInfos.get(2).downloadUrl);
		assertEquals(2, info.segStep);
		assertEquals(77, info.breakPoint);
	}

	@Test
	public void aStoppedDownloadResumesFromItsBreakpoint() throws Exception {
		StandInServer server = StandIn.start();
		try {
			AccessDownload.getInstance(ctx).save(info);
			// segment 0 done, 100 bytes of segment 1 written when it stopped
			byte[] done = new byte[376];
			Arrays.fill(done, (byte) 'x');
			write(new File(dir, "0.ts"), done);
			byte[] part = new byte[100];
			Arrays.fill(part, (byte) 'y');
			write(new File(dir, "1.ts"), part);
			info.segStep = 1;
			info.breakPoint = 100;
			DownloadUtils.updateDownloadInfoFile(info);

			DownloadManager.getInstance(ctx);
			DownloadManager.downloadM3u8File(OfflineCacheTest.job(101, 1001, info.initUrl, 1, 0));
			StandIn.waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return AccessDownload.getInstance(ctx).queryDownloadInfo(2).size() == 1;
				}
			});
			assertArrayEquals(done, read(new File(dir, "0.ts")));
			byte[] served = read(new File(StandInServer.HOME + "files/video/e1001/s1.ts"));
			System.arraycopy(part, 0, served, 0, 100);
			assertArrayEquals(served, read(new File(dir, "1.ts")));
			assertArrayEquals(read(new File(StandInServer.HOME + "files/video/e1001/s2.ts")),
					read(new File(dir, "2.ts")));
		} finally {
			server.stop();
		}
	}

	@Test
	public void downloadsThatEndAfterExitStillFinish() throws Exception {
		StandInServer server = StandIn.start();
		try {
			DownloadManager manager = DownloadManager.getInstance(ctx);
			DownloadManager.downloadM3u8File(info);
			manager.exit();
			final File playlist = new File(dir, "localgame.m3u8");
			StandIn.waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return playlist.isFile() && DownloadManager.currentDownloadInfo == null;
				}
			});
			manager.downloadMp4File(OfflineCacheTest.job(102, 2001,
					OfflineCacheTest.VIDEO + "e2001.mp4", 1, VideoFormat.MP4_FORMAT));
			StandIn.waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return DownloadManager.currentDownloadInfo == null;
				}
			});
		} finally {
			server.stop();
		}
	}

	@Test
	public void anMp4CompletesAfterAnEarlierJobsErrorClearedTheCurrentJob() throws Exception {
		StandInServer server = StandIn.start();
		try {
			final DownloadInfo mp4 = OfflineCacheTest.job(102, 2001,
					OfflineCacheTest.VIDEO + "e2001.mp4", 1, VideoFormat.MP4_FORMAT);
			AccessDownload.getInstance(ctx).save(mp4);
			DownloadManager.getInstance(ctx).downloadMp4File(mp4);
			// as the playlist thread of the job it replaced reports its failure
			DownloadManager.downloadHandler.sendEmptyMessage(DownloadManager.DOWNLOAD_ERROR);
			StandIn.waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return AccessDownload.getInstance(ctx).queryCacheProgram(mp4).progress == 100;
				}
			});
		} finally {
			server.stop();
		}
	}
}
