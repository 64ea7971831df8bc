// Stand-in for the SDK, which can't be had: only what FunctionHandler calls.
// Updates come from the server folder (server.dir) into the app's files dir, synchronously.
package com.tencent.tmsecure.module.update;

import com.tencent.tmsecure.common.TMSApplication;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

public class UpdateManager {

	public static final int UPDATE_FLAG_VIRUS_DB = 4;
	public static final String VIRUS_DB = "virus.db";

	public void check(int flags, ICheckListener listener) {
		listener.onCheckStarted();
		CheckResult result = new CheckResult();
		try {
			File installed = TMSApplication.localFile(VIRUS_DB);
			int newest = version(TMSApplication.serverFile(VIRUS_DB));
			if ((flags & UPDATE_FLAG_VIRUS_DB) != 0 && newest > (installed.exists() ? version(installed) : 0)) {
				UpdateInfo info = new UpdateInfo();
				info.fileName = VIRUS_DB;
				result.mUpdateInfoList.add(info);
			}
		} catch (Exception e) {
			listener.onCheckEvent(-1);
			return;
		}
		listener.onCheckFinished(result);
	}

	public void update(List<UpdateInfo> infos, IUpdateListener listener) {
		listener.onUpdateStarted();
		for (int i = 0; i < infos.size(); i++) {
			UpdateInfo info = infos.get(i);
			try {
				Files.copy(TMSApplication.serverFile(info.fileName).toPath(),
						TMSApplication.localFile(info.fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (Exception e) {
				listener.onUpdateEvent(info, -1);
				return;
			}
			listener.onProgressChanged(info, 100 * (i + 1) / infos.size());
		}
		listener.onUpdateFinished();
	}

	private static int version(File db) throws Exception {
		return Integer.parseInt(Files.readAllLines(db.toPath()).get(0).trim());
	}
}
