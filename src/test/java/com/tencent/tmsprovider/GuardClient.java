package com.tencent.tmsprovider;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example client: does the calling app's part, one update on content://guard/${path}
 * with ${args} ('|' between them), ${cloud_scan} and ${apk} as the app's publicSourceDir.
 */
@RunWith(RobolectricTestRunner.class)
public class GuardClient {

	@Test
	public void call() {
		Application app = RuntimeEnvironment.getApplication();
		// Set before the update so the provider reads this path as the app's APK; without the apk
		// property the Robolectric default stays.
		if (System.getProperty("apk") != null) {
			app.getApplicationInfo().publicSourceDir = System.getProperty("apk");
		}
		ContentValues values = new ContentValues();
		if (System.getProperty("cloud_scan") != null) {
			// Boolean.valueOf gives true only for "true" in any letter case, so any other value
			// sends false; when the property is unset the key is left out entirely.
			values.put("cloud_scan", Boolean.valueOf(System.getProperty("cloud_scan")));
		}
		String args = System.getProperty("args");
		Uri uri = Uri.parse("content://guard/" + System.getProperty("path"));
		// split takes a regex, so the bar is escaped: "a|b" becomes {"a", "b"}. Unset args pass
		// null selection args.
		int code = app.getContentResolver().update(uri, values, null, args == null ? null : args.split("\\|"));
		System.out.println(uri + " -> " + code);
	}
}
