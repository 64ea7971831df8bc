// Stand-in for the SDK, which can't be had: only what FunctionHandler calls.
package com.tencent.tmsecure.module.aresengine;

public class SmsEntity {
	public String name;
	public String phonenum;
	public String body;
}
