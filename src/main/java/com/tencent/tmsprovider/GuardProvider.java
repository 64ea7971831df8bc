/*
 * Answers four URIs under the "guard" authority by calling a single FunctionHandler that is built
 * in onCreate. Callers pass their arguments to update in selectionArgs and ContentValues, and
 * update blocks until the handler returns. Delete, insert, query and getType do no work.
 */
package com.tencent.tmsprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

/**
 * Exposes virus scan, virus database update, SMS judging and SMS reporting
 * through {@link #update}; the result code is returned as the update count.
 */

public class GuardProvider extends ContentProvider {

	private static final String TMS_PROVIDER_STR = "guard";
	private static final int TMS_VIRUS_SCAN_CODE = 1;
	private static final String TMS_VIRUS_SCAN_STR = "virus_scan";

	private static final int TMS_VIRUS_UPDATE_CODE = 2;
	private static final String TMS_VIRUS_UPDATE_STR = "virus_update";

	private static final int TMS_SMS_JUDGE_CODE = 3;
	private static final String TMS_SMS_JUDGE_STR = "sms_judge";

	private static final int TMS_SMS_REPORT_CODE = 4;
	private static final String TMS_SMS_REPORT_STR = "sms_report";

	public static final Uri VIRUS_SCAN_URI = Uri.parse("content://"
			+ TMS_PROVIDER_STR + "/" + TMS_VIRUS_SCAN_STR);
	public static final Uri VIRUS_UPDATE_URI = Uri.parse("content://"
			+ TMS_PROVIDER_STR + "/" + TMS_VIRUS_UPDATE_STR);
	public static final Uri SMS_JUDGE_URI = Uri.parse("content://"
			+ TMS_PROVIDER_STR + "/" + TMS_SMS_JUDGE_STR);
	public static final Uri SMS_REPORT_URI = Uri.parse("content://"
			+ TMS_PROVIDER_STR + "/" + TMS_SMS_REPORT_STR);
	private FunctionHandler mProxy;

	/**
	 * Maps each path to its code. Any other URI gets NO_MATCH and falls to the default branch.
	 */
	private static final UriMatcher sURLMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	static {
		sURLMatcher.addURI(TMS_PROVIDER_STR, TMS_VIRUS_SCAN_STR,
				TMS_VIRUS_SCAN_CODE);
		sURLMatcher.addURI(TMS_PROVIDER_STR, TMS_VIRUS_UPDATE_STR,
				TMS_VIRUS_UPDATE_CODE);
		sURLMatcher.addURI(TMS_PROVIDER_STR, TMS_SMS_JUDGE_STR,
				TMS_SMS_JUDGE_CODE);
		sURLMatcher.addURI(TMS_PROVIDER_STR, TMS_SMS_REPORT_STR,
				TMS_SMS_REPORT_CODE);
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {// not used for tms
		return null;
	}

	@Override
	public boolean onCreate() {
		// Building the handler extracts native libraries and initialises the SDK, so provider
		// creation carries that cost.
		mProxy = new FunctionHandler(getContext());

		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// Stays -1 when the URI is not matched or when the arguments are missing or malformed.
		int result = -1;
		switch (sURLMatcher.match(uri)) {
		case TMS_VIRUS_SCAN_CODE:

			// selectionArgs[0] is the APK path, and any further entries are ignored. The optional
			// "cloud_scan" boolean in values turns on cloud scanning and defaults to false when
			// absent.
			if (selectionArgs != null && selectionArgs.length > 0) {
				String apkPath = selectionArgs[0];
				boolean isCloudScan = false;
				if (values != null) {
					Boolean cloudScanValue = values.getAsBoolean("cloud_scan");
					if (cloudScanValue != null) {
						isCloudScan = cloudScanValue;
					}
				}

				result = mProxy.getVirusResult(apkPath, isCloudScan);
			}
			break;
		case TMS_VIRUS_UPDATE_CODE:

			// Blocks the caller until both the check and the update have finished.
			result = mProxy.updateVirusDatabase();
			break;
		case TMS_SMS_JUDGE_CODE:
			// Requires exactly two arguments, phone number then body. One or three arguments leave
			// the result at -1.
			if (selectionArgs != null && selectionArgs.length == 2) {
				String phonenum = selectionArgs[0];
				String body = selectionArgs[1];
				result = mProxy.getSMSJudgeResult(phonenum, body);
			}
			break;
		case TMS_SMS_REPORT_CODE:

			if (selectionArgs != null && selectionArgs.length == 2) {
				String phonenum = selectionArgs[0];
				String body = selectionArgs[1];
				// Blocks until the report thread finishes.
				result = mProxy.reportSms(phonenum, body);
			}
			break;

		default:
			break;
		}
		return result;
	}

}
