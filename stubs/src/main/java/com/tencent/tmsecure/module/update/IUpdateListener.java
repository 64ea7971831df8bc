// Stand-in for the SDK, which can't be had: only what FunctionHandler calls.
package com.tencent.tmsecure.module.update;

public interface IUpdateListener {
	void onUpdateStarted();

	void onUpdateFinished();

	void onUpdateEvent(UpdateInfo updateInfo, int errCode);

	void onUpdateCanceled();

	void onProgressChanged(UpdateInfo updateInfo, int progress);
}
