// Stand-in for the SDK, which can't be had: only what FunctionHandler calls.
package com.tencent.tmsecure.module.update;

public interface ICheckListener {
	void onCheckStarted();

	void onCheckFinished(CheckResult result);

	void onCheckEvent(int error);

	void onCheckCanceled();
}
