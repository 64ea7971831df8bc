/*
 * Wraps an SMS checker, an APK scanner and an updater behind blocking calls that return small
 * integer codes. The constructor first extracts native libraries from the app's own APK, then
 * initialises TMSApplication and fetches the three managers, so every later call depends on that
 * setup. SMS reporting and database updating each run on a new thread that the caller joins, and
 * the outcome comes back through the shared mReturn field. Both methods are synchronized, so only
 * one of them uses mReturn, mReportSms, mState or mCheckResult at a time. The updater callbacks
 * report success or failure through mState.
 */
package com.tencent.tmsprovider;

import android.content.Context;
import android.util.Log;

import com.tencent.tmsecure.common.ManagerCreator;
import com.tencent.tmsecure.common.TMSApplication;
import com.tencent.tmsecure.module.aresengine.AresEngineManager;
import com.tencent.tmsecure.module.aresengine.IIntelligentSmsChecker;
import com.tencent.tmsecure.module.aresengine.SmsEntity;
import com.tencent.tmsecure.module.qscanner.QScanResultEntity;
import com.tencent.tmsecure.module.qscanner.QScannerManager;
import com.tencent.tmsecure.module.update.CheckResult;
import com.tencent.tmsecure.module.update.ICheckListener;
import com.tencent.tmsecure.module.update.IUpdateListener;
import com.tencent.tmsecure.module.update.UpdateInfo;
import com.tencent.tmsecure.module.update.UpdateManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FunctionHandler {

	/**
	 * Written by the check and update listener callbacks and read by the worker in
	 * updateVirusDatabase to decide whether to go on.
	 */
	private static final int	STATE_OK		= 1;
	private static final int	STATE_ERROR		= 0;

	/**
	 * Codes overlap across operations: 1 means succeeded, normal SMS or not a virus, depending on
	 * the call, and callers also see -1 when a call did nothing or its worker never wrote a
	 * result.
	 */
	public static final int		RET_FAILED		= 0;
	public static final int		RET_SUCCEED		= 1;

	// sms judge return
	public static final int		RET_NORMAL_SMS	= 1;
	public static final int		RET_WASTE_SMS	= 2;

	// virus scan return
	public static final int		RET_NOT_VIRUS	= 1;
	public static final int		RET_IS_VIRUS	= 2;
	public static final int		RET_MAYBE_VIRUS	= 3;
	public static final int		RET_UNKNOWN_VIRUS	= 4;
	public static final int		RET_NOT_OFFICAL	= 5;

	private Context				mContext;
	private AresEngineManager	mAresEngine;
	private QScannerManager		mScanner;
	private UpdateManager		mUpdater;
	/**
	 * Reused by every reportSms call, which overwrites its body and phone number each time, so it
	 * is only touched under the reportSms lock.
	 */
	SmsEntity					mReportSms;
	/**
	 * Set to STATE_OK here and not reset before an update, so it keeps whatever the last callback
	 * wrote.
	 */
	int							mState;
	CheckResult					mCheckResult;
	int							mReturn;
	public static String TAG="FunctionHandler";

	public FunctionHandler(Context ctx) {
		mContext = ctx;
		doCopyOperation();
		TMSApplication.init(ctx, null);
		mAresEngine = ManagerCreator
				.getManager(AresEngineManager.class);
		mScanner = ManagerCreator
				.getManager(QScannerManager.class);
		mUpdater = ManagerCreator
				.getManager(UpdateManager.class);

		mReportSms = new SmsEntity();
		mState = STATE_OK;
	}

	/**
	 * Null arguments become empty strings and the sender name is always empty. The checker's
	 * result is reduced to RET_WASTE_SMS when shouldBeBlockedOrNot is true and RET_NORMAL_SMS
	 * otherwise.
	 */
	public int getSMSJudgeResult(String phonenum, String body) {

		SmsEntity entity = new SmsEntity();
		entity.name = "";
		entity.phonenum = (phonenum != null ? phonenum : "");
		entity.body = (body != null ? body : "");
		IIntelligentSmsChecker.CheckResult res = mAresEngine.getIntelligentSmsChecker().check(entity);
		
		return IIntelligentSmsChecker.CheckResult.shouldBeBlockedOrNot(res)	? RET_WASTE_SMS : RET_NORMAL_SMS;
	}

	/**
	 * The caller blocks until the worker ends because of join. If the join is interrupted, the
	 * method returns whatever mReturn holds, which is -1 unless the worker already wrote it.
	 */
	public synchronized int reportSms(String phonenum, String body) {

		mReportSms.body = body;
		mReportSms.phonenum = phonenum;
		mReturn = -1;
		// report on a worker thread and wait for it to finish
		Thread threadReport = new Thread(new Runnable() {
					@Override
					public void run() {
						ArrayList<SmsEntity> smses = new ArrayList<SmsEntity>(4);
						smses.add(mReportSms);
						mReturn = mAresEngine.reportSms(smses) ? RET_SUCCEED
								: RET_FAILED;
					}
				});
		threadReport.start();
		try {
			threadReport.join();
		} catch (InterruptedException e) {
			Log.i(TAG, "reportSms|join|errMsg="+e.getMessage());
			e.printStackTrace();
		}

		return mReturn;

	}

	/**
	 * Scans one APK and maps the first result's type: 1 to RET_NOT_VIRUS, 2 to RET_MAYBE_VIRUS, 3
	 * to RET_IS_VIRUS, 8 to RET_NOT_OFFICAL, and 0 or any other value to RET_UNKNOWN_VIRUS. A null
	 * path or an empty result list gives -1.
	 */
	public int getVirusResult(String apkpath, boolean isCloudScan) {
		int scanResult = -1;
		if (apkpath == null)
			return scanResult;
		ArrayList<String> apks = new ArrayList<String>(2);
		apks.add(apkpath);
		ArrayList<QScanResultEntity> entities = mScanner.scanApks(apks, null,
				isCloudScan);
		if (entities.size() > 0) {
			QScanResultEntity entity = entities.get(0);
			switch (entity.type) {
			case 0:
				scanResult = RET_UNKNOWN_VIRUS;
				break;
			case 1:
				scanResult = RET_NOT_VIRUS;
				break;
			case 8:
				scanResult = RET_NOT_OFFICAL;
				break;
			case 2:
				scanResult = RET_MAYBE_VIRUS;
				break;
			case 3:
				scanResult = RET_IS_VIRUS;
				break;
			default:
				scanResult = RET_UNKNOWN_VIRUS;
			}
		}
		return scanResult;
	}

	/**
	 * Runs the check and then the update on one worker, and stops after the first step that leaves
	 * mState other than STATE_OK. For example, a check that succeeds with an empty update list
	 * makes doVirusUpdate skip the updater, mState stays STATE_OK, and the method returns
	 * RET_SUCCEED.
	 */
	public synchronized int updateVirusDatabase() {
		// Cleared so that doVirusUpdate never acts on a result from an earlier call.
		mCheckResult = null;
		mReturn = -1;
		Thread threadUpdate = new Thread(new Runnable() {

			@Override
			public void run() {
				doVirusUpdateCheck();
				// Read as soon as check returns, so only what the listener has written by then
				// counts.
				if (mState != STATE_OK) {
					mReturn = RET_FAILED;
					return;
				}
				doVirusUpdate();
				if (mState != STATE_OK) {
					mReturn = RET_FAILED;
					return;
				}
				mReturn = RET_SUCCEED;
			}
		});
		threadUpdate.start();
		try {
			threadUpdate.join();
		} catch (InterruptedException e) {
			Log.i(TAG, "updateVirusDatabase|join|errMsg="+e.getMessage());
			
			e.printStackTrace();
		}
		return mReturn;
	}

	private void doVirusUpdateCheck() {
		// A null result or any check event marks failure. A cancel leaves mState unchanged.
		mUpdater.check(12, new ICheckListener() {

			@Override
			public void onCheckStarted() {
				Log.i(TAG, "doVirusUpdateCheck|onCheckStarted");
			}

			@Override
			public void onCheckFinished(CheckResult result) {
				if (result != null) {
					mState = STATE_OK;
				} else {
					mState = STATE_ERROR;
				}
				mCheckResult = result;

				Log.i(TAG, "doVirusUpdateCheck|onCheckFinished|result="+result);
			}

			@Override
			public void onCheckEvent(int error) {
				mState = STATE_ERROR;
				Log.i(TAG, "doVirusUpdateCheck|onCheckEvent|errCode="+error);
			}

			@Override
			public void onCheckCanceled() {
				Log.i(TAG, "doVirusUpdateCheck|onCheckCanceled");
			}
		});
	}

	/**
	 * Does nothing unless the last check produced a non-empty update list.
	 */
	private void doVirusUpdate() {
		if (mCheckResult != null && mCheckResult.mUpdateInfoList != null
				&& mCheckResult.mUpdateInfoList.size() > 0) {

			mUpdater.update(mCheckResult.mUpdateInfoList,
					new IUpdateListener() {

						@Override
						public void onUpdateStarted() {
							Log.i(TAG, "doVirusUpdate|onUpdateStarted");
						}

						@Override
						public void onUpdateFinished() {
							// This callback and onUpdateEvent overwrite each other, so whichever
							// runs last decides the outcome.
							mState = STATE_OK;
							Log.i(TAG, "doVirusUpdate|onUpdateFinished");
						}

						@Override
						public void onUpdateEvent(UpdateInfo updateInfo, int errCode) {
							mState = STATE_ERROR;
							Log.i(TAG, "doVirusUpdate|onUpdateEvent|"+errCode);
						}

						@Override
						public void onUpdateCanceled() {
							Log.i(TAG, "doVirusUpdate|onUpdateCanceled");
						}

						@Override
						public void onProgressChanged(UpdateInfo updateInfo, int progress) {
							// nothing to do
						}

					});

		}
	}

	// extracts the native libraries packed in the apk into app_libs
	private void doCopyOperation() {
		// The trailing slash is needed because copyZipFilesToAppLibs appends bare file names to
		// this path. publicSourceDir is the path of the installed APK.
		String filedir = "/data/data/" + mContext.getPackageName() + "/";
		String appLibs = filedir + "app_libs/";
		copyZipFilesToAppLibs(mContext.getApplicationInfo().publicSourceDir, appLibs);
	}

	/**
	 * Walks every archive entry and writes each one whose name ends in so or SO into dest under
	 * its bare file name. Entries with the same name in different folders land on the same path,
	 * so the last one in the archive wins. Any exception stops the walk, and files already written
	 * stay in place.
	 */
	private void copyZipFilesToAppLibs(String apkpath, String dest) {
		File apk = new File(apkpath);
		if (!apk.exists()) {
			Log.i(TAG, apkpath+" is invalid path!");
			return;
		}
		File destDir = new File(dest);
		if (!destDir.exists()) {
			destDir.mkdirs();
		}
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(apk))) {
			ZipEntry zipEntry;
			for (;;) {
				zipEntry = in.getNextEntry();
				if (zipEntry == null)
					break;
				Log.i(TAG,
						zipEntry.getName()	);
				
				if (!zipEntry.isDirectory()) {
					String filePath = zipEntry.getName();
					Pattern pattern = Pattern.compile(".*(so|SO)$");
					Matcher m = pattern.matcher(filePath);
					if (m.matches()) {
						String name = getFileName(filePath);
						try (FileOutputStream out = new FileOutputStream(dest
								+ name)) {
							byte[] buffer = new byte[2048];
							int readedBytes;
							// ZipInputStream's read returns -1 at the end of the current entry, so
							// this loop copies only that entry before getNextEntry moves on.
							while ((readedBytes = in.read(buffer)) != -1) {
								out.write(buffer, 0, readedBytes);
								out.flush();
							}
						}
					}
				}
			}
		} catch (Exception ze) {
			ze.printStackTrace();
		}
	}

	/**
	 * With no '/' it falls back to the last backslash. With neither, idx_left is -1 and the whole
	 * path is returned. For example, "lib/x86/libz.so" gives "libz.so".
	 */
	String getFileName(String path) {
		int idx_left = path.lastIndexOf('/');
		if (idx_left == -1) {
			idx_left = path.lastIndexOf("\\");
		}

		return path.substring(idx_left + 1);
	}

	/**
	 * destDir is joined by plain concatenation, so it must end with a separator: "/a/b/" with
	 * "x/lib.so" gives "/a/b/lib.so". Returns false only when the source is missing; copy errors
	 * are printed and true is still returned.
	 */
	private boolean copyFile(String srcFile, String destDir) {
		File src = new File(srcFile);
		if (!src.exists()) {
			return false;
		}

		File desDirFile = new File(destDir);
		if (!desDirFile.exists()) {
			desDirFile.mkdirs();
		}

		int idx_left = srcFile.lastIndexOf('/');
		if (idx_left == -1) {
			idx_left = srcFile.lastIndexOf("\\");
		}
		String fileName = srcFile.substring(idx_left + 1);
		File desFile = new File(destDir + fileName);
		try {
			if (!desFile.exists()) {
				desFile.createNewFile();
			}
			FileInputStream in = new FileInputStream(src);
			FileOutputStream out = new FileOutputStream(desFile);
			int size = 1024;
			byte[] buff = new byte[size];
			int len = 0;
			while ((len = in.read(buff, 0, size)) != -1) {
				out.write(buff, 0, len);
				out.flush();
			}
			out.close();
			in.close();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return true;
	}

}
