// Stand-in for the SDK, which can't be had: only what FunctionHandler calls.
package com.tencent.tmsecure.module.qscanner;

public class QScanResultEntity {
	// 0 unknown, 1 clean, 2 maybe a virus, 3 virus, 8 not the official build
	public int type;
}
