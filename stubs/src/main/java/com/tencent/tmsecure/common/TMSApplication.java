// Stand-in for the SDK, which can't be had: only what FunctionHandler calls.
// Its "servers" are one folder on this machine, named by the system property server.dir.
package com.tencent.tmsecure.common;

import android.content.Context;

import java.io.File;

public final class TMSApplication {

	private static Context sContext;

	public static void init(Context ctx, Object x) {
		sContext = ctx.getApplicationContext();
	}

	// a file that the SDK installs in the app's files dir
	public static File localFile(String name) {
		return new File(sContext.getFilesDir(), name);
	}

	// a file on the server; null when server.dir is unset
	public static File serverFile(String name) {
		String dir = System.getProperty("server.dir");
		return dir == null ? null : new File(dir, name);
	}
}
