package com.torsazo.talktvgame.dev;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: runs {@link LaunchScreen} under Robolectric, which starts the stand-in server and the
 * launcher activity (or -Dapp.activity with -Dapp.extras) and prints what the screen shows.
 * Usage: mvn -q test-compile exec:exec@run-app [-Dapp.activity=FQCN] [-Dapp.extras="k=v;bundle.k:long=7"]
 */
public class AppLauncher {
	public static void main(String[] args) {
		if (args.length > 0 && !args[0].isEmpty()) {
			System.setProperty("app.activity", args[0]);
		}
		Result r = new JUnitCore().run(LaunchScreen.class);
		for (Failure f : r.getFailures()) {
			System.err.println("launch failed: " + f.getMessage());
			System.err.println(f.getTrace());
		}
		System.exit(r.wasSuccessful() ? 0 : 1);
	}
}
