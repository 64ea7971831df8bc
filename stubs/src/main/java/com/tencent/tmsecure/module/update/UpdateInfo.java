// Stand-in for the SDK, which can't be had: only what FunctionHandler calls.
package com.tencent.tmsecure.module.update;

public class UpdateInfo {
	public String fileName;
}
