/*
 * Builds one activity under Robolectric with native graphics, prints its visible view tree and
 * saves a PNG of its window. System properties steer it: app.qualifiers sets resource qualifiers,
 * app.activity picks the class (otherwise the first launcher activity of the package), app.extras
 * fills the intent, and app.screenshot names the output file, target/screen.png by default. The
 * StandIn server runs for the whole launch and is stopped at the end.
 */
package com.torsazo.talktvgame.dev;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsazo.talktvgame.StandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/**
 * Not a test (no *Test name, surefire skips it): the body of {@link AppLauncher}.
 * Extras: "name=value" pairs split by ';'; "name:int=1", ":long", ":bool" type a value, and
 * "bundle.name=..." puts it into the Bundle extra "bundle".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchScreen {
	@Test
	public void launch() throws Exception {
		String qualifiers = System.getProperty("app.qualifiers", "");
		if (!qualifiers.isEmpty()) {
			RuntimeEnvironment.setQualifiers(qualifiers);
		}
		Context ctx = RuntimeEnvironment.getApplication();
		StandInServer server = StandIn.start();
		String name = System.getProperty("app.activity", "");
		if (name.isEmpty()) {
			Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(ctx.getPackageName());
			List<ResolveInfo> found = ctx.getPackageManager().queryIntentActivities(main, 0);
			// found.get(0) throws if the package declares no launcher activity; when there are
			// several, the first one the package manager returns is used.
			name = found.get(0).activityInfo.name;
		}
		Intent intent = new Intent().setClassName(ctx, name);
		Bundle extras = new Bundle();
		Bundle bundle = new Bundle();
		for (String pair : System.getProperty("app.extras", "").split(";")) {
			if (pair.trim().isEmpty()) {
				continue;
			}
			// Each pair splits at its first '=', so a value may itself contain '='; a pair with no
			// '=' makes indexOf return -1 and substring throw. Only the key is trimmed. Trace for
			// "bundle.id:long=7": the key "bundle.id:long" selects bundle and loses the
			// 7-character prefix to become "id:long"; the type is "long", the key "id", and
			// putLong("id", 7) follows.
			String key = pair.substring(0, pair.indexOf('=')).trim();
			String value = pair.substring(pair.indexOf('=') + 1);
			Bundle target = key.startsWith("bundle.") ? bundle : extras;
			key = key.startsWith("bundle.") ? key.substring(7) : key;
			String type = key.contains(":") ? key.substring(key.indexOf(':') + 1) : "string";
			key = key.contains(":") ? key.substring(0, key.indexOf(':')) : key;
			// A missing or unknown type suffix falls through to putString.
			if (type.equals("int")) {
				target.putInt(key, Integer.parseInt(value));
			} else if (type.equals("long")) {
				target.putLong(key, Long.parseLong(value));
			} else if (type.equals("bool")) {
				target.putBoolean(key, Boolean.parseBoolean(value));
			} else {
				target.putString(key, value);
			}
		}
		intent.putExtras(extras);
		// The "bundle" extra is added only when at least one key used the bundle. prefix.
		if (!bundle.isEmpty()) {
			intent.putExtra("bundle", bundle);
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
		Activity a = Robolectric.buildActivity(cls, intent).setup().get();
		// The 2-second settle gives loads begun during setup time to finish before the tree is
		// printed.
		StandIn.settle(2000);

		System.out.println("== " + name + " (title: " + a.getTitle() + ")");
		dump(a.getWindow().getDecorView(), 0);
		View root = a.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; createBitmap rejects a zero width or
		// height.
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File out = new File(System.getProperty("app.screenshot", "target/screen.png"));
		// getAbsoluteFile gives even a bare file name a parent directory, and mkdirs creates any
		// that are missing.
		out.getAbsoluteFile().getParentFile().mkdirs();
		FileOutputStream fos = new FileOutputStream(out);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
		fos.close();
		System.out.println("== screenshot: " + out.getAbsolutePath());
		server.stop();
	}

	/**
	 * Prints one line per visible view, indented two spaces per level: simple class name, the #id
	 * entry name (or the hex id when it has no resource entry), quoted text for a non-empty
	 * TextView, and width x height. A view that is not VISIBLE is skipped along with all its
	 * children.
	 */
	private static void dump(View v, int depth) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < depth; i++) {
			sb.append("  ");
		}
		sb.append(v.getClass().getSimpleName());
		if (v.getId() != View.NO_ID) {
			try {
				sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
			} catch (RuntimeException e) {
				sb.append(" #").append(Integer.toHexString(v.getId()));
			}
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(" \"").append(((TextView) v).getText()).append('"');
		}
		sb.append(" ").append(v.getWidth()).append('x').append(v.getHeight());
		System.out.println(sb);
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				dump(g.getChildAt(i), depth + 1);
			}
		}
	}
}
