// Stand-in for the SDK, which can't be had: only what FunctionHandler calls.
package com.tencent.tmsecure.module.update;

import java.util.ArrayList;
import java.util.List;

public class CheckResult {
	public List<UpdateInfo> mUpdateInfoList = new ArrayList<UpdateInfo>();
}
