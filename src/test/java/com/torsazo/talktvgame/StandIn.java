package com.torsazo.talktvgame;

import android.net.Uri;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/** Starts the stand-in server at the app's server_url, and waits for background work. */
public class StandIn {

	public static StandInServer start() throws Exception {
		return StandInServer.start(port());
	}

	/** The port of the app's server_url. */
	public static int port() {
		return Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_url))
				.getPort();
	}

	/** The address of one of the stand-in's videos, on the host and port of server_url. */
	public static String video(String file) {
		Uri api = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_url));
		return api.getScheme() + "://" + api.getEncodedAuthority() + "/files/video/" + file;
	}

	/**
	 * Runs the main looper, its clock moving on with the real one, until {@code done} holds, for at
	 * most ten seconds.
	 */
	public static void waitUntil(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			if (done.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/** Runs the main looper and its clock for {@code millis}, letting tasks and callbacks finish. */
	public static void settle(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
	}
}
