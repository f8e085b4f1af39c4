package com.torsazo.talktvgame.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torsazo.lighthttpserver.service.LocalServerService;
import com.torsazo.offlinelibrary.core.DownloadManager;
import com.torsazo.offlinelibrary.core.DownloadService;
import com.torsazo.offlinelibrary.core.DownloadUtils;
import com.torsazo.offlinelibrary.dao.AccessDownload;
import com.torsazo.offlinelibrary.entity.DownloadInfo;
import com.torsazo.offlinelibrary.entity.VideoFormat;
import com.torsazo.offlinelibrary.util.CommonUtils;
import com.torsazo.talktvgame.R;
import com.torsazo.talktvgame.StandIn;
import com.torsazo.talktvgame.entity.NetPlayData;
import com.torsazo.talktvgame.entity.ProgramEpisode;
import com.torsazo.talktvgame.widget.menu.LeftMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class OfflineCacheTest {

	public static final String VIDEO = StandIn.video("");
	/**
	 * The Robolectric application, used for the DAO, the cache-path helpers and the progress
	 * receiver.
	 */
	private Context ctx = RuntimeEnvironment.getApplication();
	private StandInServer server;
	private AccessDownload access;

	@Before
	public void setUp() throws Exception {
		// The server listens on server_url's port, so requests the app builds from server_url
		// reach it.
		server = StandIn.start();
		access = AccessDownload.getInstance(ctx);
	}

	@After
	public void tearDown() {
		server.stop();
		reset();
	}

	/** the engine's and the DAO's statics outlive a test */
	public static void reset() {
		// Static fields are set by name through reflection, so renaming them in the library breaks
		// reset at run time, not at compile time.
		ReflectionHelpers.setStaticField(AccessDownload.class, "instance", null);
		ReflectionHelpers.setStaticField(DownloadManager.class, "downloadManager", null);
		// The public flags are cleared so a pause or delete raised in one test is not seen by the
		// next; aDownloadPausesAndResumesFromTheCachingTab, for one, leaves download_pause true.
		DownloadManager.currentDownloadInfo = null;
		DownloadManager.download_pause = false;
		DownloadManager.download_delete = false;
		// Several tests point sdCardfileDir at the cache path; nulling it means the next test
		// starts without that setting.
		DownloadUtils.sdCardfileDir = null;
	}

	/**
	 * Sets only the fields the tests use; programName joins both ids across a newline, e.g.
	 * job(101, 1002, ...) gives "节目101\n剧集1002". With a null url and zero state and format, the
	 * result serves as the lookup key for queryCacheProgram and getFileDir.
	 */
	public static DownloadInfo job(int programId, int subId, String url, int state, int format) {
		DownloadInfo info = new DownloadInfo();
		info.programId = programId;
		info.subProgramId = subId;
		info.programName = "节目" + programId + "\n剧集" + subId;
		info.initUrl = url;
		info.state = state;
		info.videoFormat = format;
		return info;
	}

	/**
	 * Looks the row up by programId and subProgramId alone; every other field of the key is left
	 * blank.
	 */
	private int state(int programId, int subId) {
		DownloadInfo key = job(programId, subId, null, 0, 0);
		return access.queryCacheProgram(key).state;
	}

	/**
	 * Polls the DAO inside StandIn.waitUntil, which runs the main looper between checks so
	 * background downloads can change the row; it fails after ten seconds if the state never
	 * appears.
	 */
	private void waitForState(final int programId, final int subId, final int state) throws Exception {
		StandIn.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return state(programId, subId) == state;
			}
		});
	}

	/** from the start menu's row */
	private OfflineCacheActivity openCentre() {
		// Opens the cache centre as a user does: it clicks the menu row with the menu_cache icon,
		// then builds OfflineCacheActivity from the intent that MainActivity started.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView menu = (ListView) main.findViewById(R.id.left_menu);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			// Matching on the icon rather than on a fixed index keeps this working if the menu
			// rows are reordered.
			if (((LeftMenuItem) menu.getAdapter().getItem(i)).getRes() == R.drawable.menu_cache) {
				shadowOf(menu).performItemClick(i);
			}
		}
		// getNextStartedActivity takes the oldest unread start off the queue, so any earlier start
		// by main would be returned first.
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(OfflineCacheActivity.class, intent).setup().get();
	}

	/** the list of page 0 (caching) or 1 (cached), laid out */
	static ListView page(OfflineCacheActivity a, int i) {
		// The pager's child i is taken as page i. A ListView creates its row views only during
		// layout, so the list is measured and laid out at 320 by 400 before tests read getChildAt
		// or click rows.
		ListView list = (ListView) ((ViewPager) a.findViewById(R.id.viewPager)).getChildAt(i)
				.findViewById(R.id.offline_listView);
		list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 320, 400);
		return list;
	}

	/**
	 * Creates DownloadService and delivers the intent with start id 1; a test can send later
	 * commands to the same instance through the returned controller.
	 */
	private static ServiceController<DownloadService> runService(Intent intent) {
		ServiceController<DownloadService> c = Robolectric.buildService(DownloadService.class, intent);
		c.create().startCommand(0, 1);
		return c;
	}

	@Test
	public void twoChosenEpisodesDownloadAndMoveToTheCachedTab() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		ProgramActivity program = Robolectric.buildActivity(ProgramActivity.class,
				ProgramActivityTest.programIntent(101, "刀塔时刻")).setup().get();
		final ListView episodes = (ListView) program.findViewById(R.id.episode_list);
		StandIn.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return episodes.getAdapter().getCount() == 3;
			}
		});
		// program_cache starts ProgramCacheActivity. Robolectric does not launch a started
		// activity, so its intent is replayed into a new controller.
		program.findViewById(R.id.program_cache).performClick();
		Intent choose = shadowOf(program).getNextStartedActivity();
		final ProgramCacheActivity picker = Robolectric.buildActivity(ProgramCacheActivity.class,
				choose).setup().get();
		final ListView list = (ListView) picker.findViewById(R.id.list_episode);
		// The picker's adapter is null until its own load finishes, hence the null check before
		// getCount.
		StandIn.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == 3;
			}
		});
		// Rows 0 and 1 are episodes 1001 and 1002; confirm saves both, toasts cache_tips and
		// finishes the picker.
		shadowOf(list).performItemClick(0);
		shadowOf(list).performItemClick(1);
		shadowOf(picker).clickMenuItem(R.id.action_confirm);
		assertTrue(picker.isFinishing());
		assertEquals(picker.getString(R.string.cache_tips), ShadowToast.getTextOfLatestToast());
		// The two saved rows differ: 1001 is stored with state 1, 1002 with state 0. 1002 takes
		// MP4_FORMAT from its play data, which ProgramActivityTest shows is e1002.mp4.
		assertEquals(1, state(101, 1001));
		assertEquals(0, state(101, 1002));
		assertEquals(VideoFormat.MP4_FORMAT, access.queryCacheProgram(job(101, 1002, null, 0, 0)).videoFormat);
		// a waiting row lies under the cache folder that the start set
		assertEquals(new File(CommonUtils.getCachePath(ctx), "101_1002/localgame.m3u8").getPath(),
				access.queryCacheProgram(job(101, 1002, null, 0, 0)).fileLocation);

		// Both rows are on the caching page before any download runs.
		final OfflineCacheActivity centre = openCentre();
		assertEquals(2, page(centre, 0).getAdapter().getCount());
		final ArrayList<Intent> progress = new ArrayList<Intent>();
		// This receiver collects ACTION_DOWNLOAD_REFRESH broadcasts so the test can check that
		// progress was sent.
		ctx.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				progress.add(intent);
			}
		}, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_REFRESH));
		// The confirm also started DownloadService; delivering that intent downloads both rows.
		runService(shadowOf(picker).getNextStartedService());
		// The wait ends when the cached page lists both rows, so the test judges completion from
		// the UI.
		StandIn.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return page(centre, 1).getAdapter().getCount() == 2;
			}
		});
		// With no row left, the caching page's list is hidden.
		assertEquals(View.GONE, page(centre, 0).getVisibility());
		assertFalse(progress.isEmpty());
		// Once downloaded, the M3U8 row's fileLocation becomes a localhost URL under /TVFan/cache.
		// While waiting, a row held a file path under the cache folder instead, so the files
		// themselves are checked on disk.
		assertEquals("http://localhost:38348/TVFan/cache/101_1001/localgame.m3u8",
				access.queryCacheProgram(job(101, 1001, null, 0, 0)).fileLocation);
		String dir = CommonUtils.getCachePath(ctx);
		assertTrue(new File(dir, "101_1001/localgame.m3u8").isFile());
		// The MP4 episode is stored as game.flv in its 101_1002 folder, and the file must be 408
		// bytes long.
		assertEquals(408, new File(dir, "101_1002/game.flv").length());
	}

	@Test
	public void aDownloadPausesAndResumesFromTheCachingTab() throws Exception {
		// One row is saved in state 1 and one in state 0 before the centre opens, so the caching
		// page holds both.
		access.save(job(101, 1003, VIDEO + "e1003/index.m3u8", 1, VideoFormat.M3U8_FORMAT));
		access.save(job(102, 2001, VIDEO + "e2001.mp4", 0, VideoFormat.MP4_FORMAT));
		OfflineCacheActivity centre = openCentre();
		ListView caching = page(centre, 0);
		// Tapping the state-1 row sets it to 3 in the DAO and starts DownloadService with action 4
		// in the intent's bundle extra.
		shadowOf(caching).performItemClick(0);
		assertEquals(3, state(101, 1003));
		Intent pause = shadowOf(centre).getNextStartedService();
		assertEquals(4, pause.getBundleExtra("bundle").getInt("action"));
		// Delivering that intent to a new service sets the static download_pause flag.
		ServiceController<DownloadService> service = runService(pause);
		assertTrue(DownloadManager.download_pause);

		// A second tap sets the row back to 1. Its start intent goes to the same service instance
		// with start id 2, and then both rows reach state 2, the state-0 row included.
		shadowOf(caching).performItemClick(0);
		assertEquals(1, state(101, 1003));
		service.get().onStartCommand(shadowOf(centre).getNextStartedService(), 0, 2);
		waitForState(101, 1003, 2);
		waitForState(102, 2001, 2);
	}

	@Test
	public void startingAStoppedRowLeavesTheOtherStoppedRow() throws Exception {
		// Both rows start in state 3; which one sits at position 0 is read from the adapter rather
		// than assumed.
		access.save(job(101, 1001, VIDEO + "e1001/index.m3u8", 3, VideoFormat.M3U8_FORMAT));
		access.save(job(101, 1002, VIDEO + "e1002.mp4", 3, VideoFormat.MP4_FORMAT));
		ListView caching = page(openCentre(), 0);
		DownloadInfo other = (DownloadInfo) caching.getAdapter().getItem(0);
		DownloadInfo tapped = (DownloadInfo) caching.getAdapter().getItem(1);
		// Only the tapped row moves to 1; the other stays at 3.
		shadowOf(caching).performItemClick(1);
		assertEquals(1, state(tapped.programId, tapped.subProgramId));
		assertEquals(3, state(other.programId, other.subProgramId));
	}

	@Test
	public void anEpisodeWithNoPlayDataHasNoUrl() {
		// An episode with an empty netPlayDatas list gets a null url from getInitUrl. The picker
		// is built without an intent only so the test can call that method.
		ProgramEpisode episode = new ProgramEpisode();
		episode.netPlayDatas = new ArrayList<NetPlayData>();
		assertNull(Robolectric.buildActivity(ProgramCacheActivity.class).setup().get()
				.getInitUrl(episode));
	}

	@Test
	public void editModeDeletesTheCachedRowsAndTheirFiles() throws Exception {
		// Set before getFileDir is called, since the folders this test writes into come from it.
		DownloadUtils.sdCardfileDir = CommonUtils.getCachePath(ctx);
		access.save(job(101, 1001, VIDEO + "e1001/index.m3u8", 2, VideoFormat.M3U8_FORMAT));
		access.save(job(101, 1002, VIDEO + "e1002.mp4", 2, VideoFormat.MP4_FORMAT));
		File dir = new File(DownloadUtils.getFileDir(job(101, 1002, null, 0, 0)));
		// An empty game.flv puts a file in the folder, so the later exists() check shows the
		// delete removed the folder together with its files.
		new FileOutputStream(new File(dir, "game.flv")).close();
		final OfflineCacheActivity centre = openCentre();
		((ViewPager) centre.findViewById(R.id.viewPager)).setCurrentItem(1);
		// The cached page (pager item 1) is shown; action_edit reveals the bottom menu, and all
		// followed by delete removes every cached row.
		shadowOf(centre).clickMenuItem(R.id.action_edit);
		assertEquals(View.VISIBLE, centre.findViewById(R.id.viewPager_bottom_menu).getVisibility());
		centre.findViewById(R.id.viewPager_bottom_menu_all).performClick();
		centre.findViewById(R.id.viewPager_bottom_menu_delete).performClick();
		// Deletion finishes in the background. The wait ends when the cached page is empty; by
		// then no state-2 row remains in the DAO and the bottom menu is hidden again.
		StandIn.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return page(centre, 1).getAdapter().getCount() == 0;
			}
		});
		assertTrue(access.queryDownloadInfo(2).isEmpty());
		assertFalse(dir.exists());
		assertEquals(View.GONE, centre.findViewById(R.id.viewPager_bottom_menu).getVisibility());
	}

	@Test
	public void editModeDeletesTwoChosenEpisodesOfAProgramInEachTab() throws Exception {
		DownloadUtils.sdCardfileDir = CommonUtils.getCachePath(ctx);
		// Each program gets three rows: program 101's 2001 to 2003 in state 3 on the caching page,
		// and program 102's 1001 to 1003 in state 2 on the cached page.
		for (int sub = 1; sub <= 3; sub++) {
			access.save(job(101, 2000 + sub, VIDEO + "e2001.mp4", 3, VideoFormat.MP4_FORMAT));
			access.save(job(102, 1000 + sub, VIDEO + "e1001.mp4", 2, VideoFormat.MP4_FORMAT));
		}
		// One folder per tab, each belonging to a row that the tab's delete removes; each must be
		// gone after that tab's wait.
		File[] dirs = { new File(DownloadUtils.getFileDir(job(101, 2002, null, 0, 0))),
				new File(DownloadUtils.getFileDir(job(102, 1002, null, 0, 0))) };
		final OfflineCacheActivity centre = openCentre();
		for (int tab = 0; tab < 2; tab++) {
			// t copies tab because the anonymous Callable can read only final locals.
			final int t = tab;
			((ViewPager) centre.findViewById(R.id.viewPager)).setCurrentItem(tab);
			shadowOf(centre).clickMenuItem(R.id.action_edit);
			// each click redraws the rows; the third stays unchosen
			shadowOf(page(centre, tab)).performItemClick(0);
			shadowOf(page(centre, tab)).performItemClick(1);
			page(centre, tab);
			centre.findViewById(R.id.viewPager_bottom_menu_delete).performClick();
			// Each tab's wait ends when one row is left.
			StandIn.waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return page(centre, t).getAdapter().getCount() == 1;
				}
			});
			assertFalse(dirs[tab].exists());
		}
		// Only the unchosen third row of each program survives: 2003 in state 3 and 1003 in state
		// 2.
		assertEquals(2003, access.queryDownloadInfo(3).get(0).subProgramId);
		assertEquals(1003, access.queryDownloadInfo(2).get(0).subProgramId);
	}

	@Test
	public void aCachedVideoPlaysThroughTheLocalServer() throws Exception {
		// The cached files are written by hand under the cache folder, so no download runs;
		// fileLocation holds the localhost URL that the played intent must carry.
		DownloadUtils.sdCardfileDir = CommonUtils.getCachePath(ctx);
		DownloadInfo info = job(101, 1003, VIDEO + "e1003/index.m3u8", 2, VideoFormat.M3U8_FORMAT);
		info.fileLocation = "http://localhost:38348/TVFan/cache/101_1003/localgame.m3u8";
		access.save(info);
		File dir = new File(DownloadUtils.getFileDir(info));
		FileOutputStream out = new FileOutputStream(new File(dir, "localgame.m3u8"));
		// A playlist with one six-second segment; the player's total time must read 00:06 from it.
		out.write("#EXTM3U\n#EXTINF:6,\n0.ts\n#EXT-X-ENDLIST\n".getBytes("UTF-8"));
		out.close();
		// An empty 0.ts supplies the segment that the playlist names.
		new FileOutputStream(new File(dir, "0.ts")).close();

		OfflineCacheActivity centre = openCentre();
		// Tapping the cached row starts LocalServerService and then the player. The service runs
		// before playback so it can serve the localhost URL, and it is destroyed in finally so it
		// does not outlive the test.
		shadowOf(page(centre, 1)).performItemClick(0);
		ServiceController<LocalServerService> local = Robolectric.buildService(
				LocalServerService.class, shadowOf(centre).getNextStartedService());
		local.create().startCommand(0, 1);
		try {
			Intent play = shadowOf(centre).getNextStartedActivity();
			// The player receives the row's fileLocation unchanged as videoPathN.
			assertEquals(info.fileLocation, play.getBundleExtra("bundle").getString("videoPathN"));
			final VideoViewPlayingActivity player = VideoViewPlayingActivityTest.play(
					Robolectric.buildActivity(VideoViewPlayingActivity.class, play));
			assertEquals("00:06", VideoViewPlayingActivityTest.text(player, R.id.time_total));
		} finally {
			local.destroy();
		}
	}

	@Test
	public void aNewDownloadLandsInTheFolderChosenInSettings() throws Exception {
		SettingOfCacheActivity settings = Robolectric.buildActivity(SettingOfCacheActivity.class)
				.setup().get();
		// Choosing the first storage item finishes the settings screen, and getCachePath then
		// returns the first storage path plus /TVFan/cache.
		settings.findViewById(R.id.item_cache_layout1).performClick();
		assertTrue(settings.isFinishing());
		String phone = CommonUtils.getStoragePath(ctx).get(0);
		assertEquals(phone + "/TVFan/cache", CommonUtils.getCachePath(ctx));

		access.save(job(102, 2001, VIDEO + "e2001.mp4", 0, VideoFormat.MP4_FORMAT));
		// A plain DownloadService intent with no bundle is enough to pick up the waiting state-0
		// row.
		runService(new Intent(ctx, DownloadService.class));
		waitForState(102, 2001, 2);
		assertEquals(408, new File(phone + "/TVFan/cache/102_2001/game.flv").length());
	}

	@Test
	public void aBrokenPlaylistUrlEndsInTheErrorState() throws Exception {
		// The playlist url lies under none/. The row must reach state 4 in the DAO, and the
		// caching row must then show 下载失败 in progress_txt.
		access.save(job(101, 1001, VIDEO + "none/index.m3u8", 1, VideoFormat.M3U8_FORMAT));
		final OfflineCacheActivity centre = openCentre();
		runService(new Intent(ctx, DownloadService.class));
		waitForState(101, 1001, 4);
		StandIn.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// page() lays the list out again on each poll, so row 0's text is current when it
				// is read.
				View row = page(centre, 0).getChildAt(0);
				return "下载失败".equals(((TextView) row.findViewById(R.id.progress_txt)).getText().toString());
			}
		});
	}
}
