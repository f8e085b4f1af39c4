package com.torsazo.talktvgame.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torsazo.talktvgame.StandIn;
import com.torsazo.talktvgame.entity.Stage;
import com.torsazo.talktvgame.net.NetConnectionListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TaskRoundTripTest {

	/** What the listener heard: onNetBegin's method, then onNetEnd's code and msg. */
	static class Heard implements NetConnectionListener {
		String began;
		Integer code;
		String msg;

		public void onNetBegin(String method, boolean isLoadMore) {
			began = method;
		}

		public void onNetEnd(int code, String msg, String method, boolean isLoadMore) {
			this.code = code;
			this.msg = msg;
		}

		public void onCancel(String method, boolean isLoadMore) {
		}

		void await() throws Exception {
			StandIn.waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return code != null;
				}
			});
		}
	}

	@Test
	public void findStageFillsTheListFromTheServer() throws Exception {
		StandInServer server = StandIn.start();
		try {
			Heard heard = new Heard();
			List<Stage> stages = new ArrayList<Stage>();
			new FindStageTask(heard, "findStage").execute1(RuntimeEnvironment.getApplication(), stages);
			heard.await();
			assertEquals("findStage", heard.began);
			assertEquals(2, (int) heard.code);
			assertNull(heard.msg);
			assertEquals(3, stages.size());
			assertEquals(2, stages.get(1).id);
			assertEquals("晋级赛", stages.get(1).value);
		} finally {
			server.stop();
		}
	}

	@Test
	public void noServerEndsInCode3() throws Exception {
		Heard heard = new Heard();
		List<Stage> stages = new ArrayList<Stage>();
		new FindStageTask(heard, "findStage").execute1(RuntimeEnvironment.getApplication(), stages);
		heard.await();
		assertEquals(3, (int) heard.code);
		assertEquals(0, stages.size());
	}
}
