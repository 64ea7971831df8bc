// Stand-in for the SDK, which can't be had: only what FunctionHandler calls.
// Virus database (virus.db): first line its version, then "<sha256 of the APK, hex> <type>" a line.
package com.tencent.tmsecure.module.qscanner;

import com.tencent.tmsecure.common.TMSApplication;
import com.tencent.tmsecure.module.update.UpdateManager;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

public class QScannerManager {

	public ArrayList<QScanResultEntity> scanApks(ArrayList<String> apks, Object listener, boolean cloud) {
		ArrayList<QScanResultEntity> results = new ArrayList<QScanResultEntity>();
		for (String apk : apks) {
			QScanResultEntity entity = new QScanResultEntity();
			try {
				new ZipFile(apk).close();
				byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(Paths.get(apk)));
				String sha = String.format("%064x", new BigInteger(1, digest));
				Integer type = lookup(TMSApplication.localFile(UpdateManager.VIRUS_DB), sha);
				if (type == null && cloud) {
					type = lookup(TMSApplication.serverFile(UpdateManager.VIRUS_DB), sha);
				}
				entity.type = type != null ? type : 1;
			} catch (Exception e) {
				entity.type = 0;
			}
			results.add(entity);
		}
		return results;
	}

	private static Integer lookup(File db, String sha) throws Exception {
		if (db == null || !db.exists()) {
			return null;
		}
		List<String> lines = Files.readAllLines(db.toPath());
		for (String line : lines.subList(1, lines.size())) {
			String[] signature = line.trim().split("\\s+");
			if (signature[0].equalsIgnoreCase(sha)) {
				return Integer.valueOf(signature[1]);
			}
		}
		return null;
	}
}
