// Stand-in for the SDK, which can't be had: only what FunctionHandler calls.
package com.tencent.tmsecure.module.aresengine;

public interface IIntelligentSmsChecker {

	CheckResult check(SmsEntity sms);

	class CheckResult {
		public boolean mSpam;

		public static boolean shouldBeBlockedOrNot(CheckResult result) {
			return result.mSpam;
		}
	}
}
