package com.torsazo.talktvgame.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.torsazo.offlinelibrary.dao.AccessDownload;
import com.torsazo.talktvgame.R;
import com.torsazo.talktvgame.StandIn;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ProgramActivityTest {

	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = StandIn.start();
	}

	@After
	public void tearDown() {
		server.stop();
		// The DAO's static instance is cleared, as in OfflineCacheTest.reset, so no test inherits
		// another's.
		ReflectionHelpers.setStaticField(AccessDownload.class, "instance", null);
	}

	/** as RecommendFragment, SearchActivity and PlayHistoryFragment open it */
	static Intent programIntent(long programId, String name) {
		// The extras sit in a Bundle under the "bundle" key, with programId stored as a long.
		Bundle bundle = new Bundle();
		bundle.putLong("programId", programId);
		bundle.putString("programName", name);
		return new Intent(RuntimeEnvironment.getApplication(), ProgramActivity.class)
				.putExtra("bundle", bundle);
	}

	@Test
	public void listsTheEpisodesAndPlaysOneReportingThePlay() throws Exception {
		ProgramActivity a = Robolectric.buildActivity(ProgramActivity.class,
				programIntent(101, "刀塔时刻")).setup().get();
		final ListView list = (ListView) a.findViewById(R.id.episode_list);
		StandIn.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 3;
			}
		});
		// Row 1 reads 刀塔时刻 第2期: the program name that was passed in, followed by the episode
		// label.
		assertEquals("刀塔时刻 第2期", list.getAdapter().getItem(1));
		assertEquals(View.GONE, a.findViewById(R.id.progressBarLayout).getVisibility());

		shadowOf(list).performItemClick(1);
		Intent played = shadowOf(a).getNextStartedActivity();
		assertEquals(VideoViewPlayingActivity.class.getName(), played.getComponent().getClassName());
		Bundle b = played.getBundleExtra("bundle");
		assertEquals(101L, b.getLong("programId"));
		assertEquals(1002, b.getInt("psId"));
		assertEquals("刀塔时刻 第2期", b.getString("title"));
		assertEquals(StandIn.video("e1002.mp4"), b.getString("videoPathN"));
		assertEquals(b.getString("videoPathN"), b.getString("videoPathH"));
		// The server's data object is read live. The play is reported in the background, so the
		// wait polls until plays["101"] reaches 1.
		final JSONObject plays = data().getJSONObject("plays");
		StandIn.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return plays.optInt("101") == 1;
			}
		});
	}

	@Test
	public void anUnknownProgramShowsTheRetryText() throws Exception {
		final ProgramActivity a = Robolectric.buildActivity(ProgramActivity.class,
				programIntent(999, "无")).setup().get();
		StandIn.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return a.findViewById(R.id.err_text).getVisibility() == View.VISIBLE;
			}
		});
		// With no episodes, the list adapter stays empty.
		assertEquals(0, ((ListView) a.findViewById(R.id.episode_list)).getAdapter().getCount());
	}

	private JSONObject data() throws Exception {
		Field f = StandInServer.class.getDeclaredField("data");
		f.setAccessible(true);
		return (JSONObject) f.get(server);
	}
}
