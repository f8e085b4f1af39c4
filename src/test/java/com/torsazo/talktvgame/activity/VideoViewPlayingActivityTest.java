/*
 * Drives VideoViewPlayingActivity under Robolectric against the server from StandIn.start(), which
 * setUp starts fresh for each test and tearDown stops. Each test builds the activity from a
 * player() intent and lets play() run the lifecycle and block until the BVideoView reports
 * playing. It then advances the main looper clock with ShadowLooper.idleMainLooper, so play time
 * shows up in the time labels. The checks cover the end of play closing the screen, the position
 * saved on leaving and resumed on the next start, pause, seek and volume, and switching between
 * the normal and high-quality paths.
 */
package com.torsazo.talktvgame.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.cyberplayer.core.BVideoView;
import com.torsazo.talktv.videoplayer.dao.AccessProgram;
import com.torsazo.talktvgame.R;
import com.torsazo.talktvgame.StandIn;
import com.torsazo.talktvgame.entity.NetPlayData;
import com.torsazo.talktvgame.utils.CommonUtils;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class VideoViewPlayingActivityTest {

	/**
	 * Prefix for the video addresses; each test appends a name such as e1002.mp4, or a playlist
	 * path such as e1003/index.m3u8.
	 */
	static final String VIDEO = StandIn.video("");
	private Context ctx = RuntimeEnvironment.getApplication();
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = StandIn.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** as ProgramActivity starts it for episode 1002 of program 101 */
	private Intent player(String path, String pathH) {
		// Only path and pathH vary between tests; the ids 101 and 1002 and the two titles are what
		// the save and title assertions below expect.
		return CommonUtils.getPlayerIntent(ctx, "", path, pathH, "", 2, 101, 1002, "刀塔时刻",
				"刀塔时刻 第2期", "");
	}

	/** starts the player, the first time through the decoder check, and waits until it plays */
	static VideoViewPlayingActivity play(ActivityController<VideoViewPlayingActivity> c)
			throws Exception {
		VideoViewPlayingActivity a = c.setup().get();
		final BVideoView vv = (BVideoView) a.findViewById(R.id.video_view);
		// Polls rather than idling a fixed time, so the first clock advance in each test is
		// counted from the moment play has begun.
		StandIn.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return vv.isPlaying();
			}
		});
		return a;
	}

	static String text(VideoViewPlayingActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void firstPlayRunsToTheEndAndCloses() throws Exception {
		VideoViewPlayingActivity a = play(Robolectric.buildActivity(
				VideoViewPlayingActivity.class, player(VIDEO + "e1002.mp4", "")));
		assertEquals(View.GONE, a.findViewById(R.id.progress_layout).getVisibility());
		assertEquals("刀塔时刻 第2期", text(a, R.id.title));
		assertEquals("00:12", text(a, R.id.time_total));
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals("00:03", text(a, R.id.time_current));
		assertFalse(a.isFinishing());
		// Worked timing: 3 idled seconds showed 00:03, and 10 more reach 13 s, past the 00:12
		// total, so by now the activity must be finishing.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertTrue(a.isFinishing());
	}

	@Test
	public void leavingSavesThePositionAndTheNextPlayResumesThere() throws Exception {
		ActivityController<VideoViewPlayingActivity> c = Robolectric.buildActivity(
				VideoViewPlayingActivity.class, player(VIDEO + "e1002.mp4", ""));
		play(c);
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		// Pause, stop and destroy make up the leave path that must write the play row; after 5
		// idled seconds its dbposition is expected to be 5.
		c.pause().stop().destroy();
		ArrayList<NetPlayData> rows = new AccessProgram(ctx).findAll();
		assertEquals(1, rows.size());
		assertEquals(1002, rows.get(0).subid);
		assertEquals("刀塔时刻", rows.get(0).name);
		assertEquals(5, rows.get(0).dbposition);

		// A fresh activity for the same episode must open at the saved 00:05 rather than at 00:00.
		VideoViewPlayingActivity again = play(Robolectric.buildActivity(
				VideoViewPlayingActivity.class, player(VIDEO + "e1002.mp4", "")));
		assertEquals("00:05", text(again, R.id.time_current));
	}

	@Test
	public void pauseSeekAndVolumeControlThePlay() throws Exception {
		VideoViewPlayingActivity a = play(Robolectric.buildActivity(
				VideoViewPlayingActivity.class, player(VIDEO + "e1002.mp4", "")));
		BVideoView vv = (BVideoView) a.findViewById(R.id.video_view);
		// The first click pauses right after play began, so two idled seconds leave the time at
		// 00:00; the second click resumes play.
		a.findViewById(R.id.play_btn).performClick();
		assertFalse(vv.isPlaying());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals("00:00", text(a, R.id.time_current));
		a.findViewById(R.id.play_btn).performClick();
		assertTrue(vv.isPlaying());

		SeekBar progress = (SeekBar) a.findViewById(R.id.media_progress);
		progress.setProgress(8);
		// The seek is fired through onStopTrackingTouch, as at the end of a drag. Seeking to 8 and
		// idling 1 second gives 8 + 1 = 9, shown as 00:09.
		shadowOf(progress).getOnSeekBarChangeListener().onStopTrackingTouch(progress);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("00:09", text(a, R.id.time_current));

		View vol = a.findViewById(R.id.volSeek);
		long now = SystemClock.uptimeMillis();
		// A down and up at x = 5 on the volume control is expected to leave STREAM_MUSIC at its
		// maximum.
		vol.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 0, 0));
		vol.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 0, 0));
		AudioManager audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
				audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void qualitySwitchPlaysTheOtherPathFromTheSamePosition() throws Exception {
		final VideoViewPlayingActivity a = play(Robolectric.buildActivity(
				VideoViewPlayingActivity.class, player(VIDEO + "e1002.mp4", VIDEO + "e1003/index.m3u8")));
		assertTrue(a.findViewById(R.id.high_quality_btn).isEnabled());
		assertFalse(a.findViewById(R.id.super_quality_btn).isEnabled());
		// After 4 seconds on e1002.mp4 the switch is detected by the 00:10 total, which differs
		// from the 12-second file, and the current time must still read 00:04.
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		a.findViewById(R.id.high_quality_btn).performClick();
		StandIn.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "00:10".equals(text(a, R.id.time_total));
			}
		});
		assertEquals("00:04", text(a, R.id.time_current));
	}

	@Test
	public void aSecondQualitySwitchWhileTheFirstPreparesPlaysTheSecond() throws Exception {
		final VideoViewPlayingActivity a = play(Robolectric.buildActivity(
				VideoViewPlayingActivity.class, player(VIDEO + "e1002.mp4", VIDEO + "e1003/index.m3u8")));
		a.findViewById(R.id.high_quality_btn).performClick();
		// the event thread starts the high quality play; the main looper has not prepared it yet
		long end = System.currentTimeMillis() + 10000;
		// Reads the private mPlayerStatus by reflection; the cast picks String.valueOf(Object), so
		// a null reads as "null". It sleeps 10 ms between polls instead of idling the main looper,
		// fails after 10 seconds, and ends once the status reads PLAYER_PREPARING.
		while (!"PLAYER_PREPARING".equals(String.valueOf((Object) ReflectionHelpers.getField(a, "mPlayerStatus")))) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
		// The normal-quality click lands mid-preparation; the 12-second file (total 00:12), not
		// the 10-second playlist, must be what ends up playing.
		a.findViewById(R.id.normal_quality_btn).performClick();
		final BVideoView vv = (BVideoView) a.findViewById(R.id.video_view);
		StandIn.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return vv.isPlaying();
			}
		});
		// The 200 ms settle gives late callbacks from the abandoned preparation time to arrive
		// before the total is read.
		StandIn.settle(200);
		assertEquals("00:12", text(a, R.id.time_total));
	}
}
