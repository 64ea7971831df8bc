// Stand-in for the SDK, which can't be had: only what FunctionHandler calls.
// Judges a message by a short list of spam keywords; reports go to reports.txt in server.dir.
package com.tencent.tmsecure.module.aresengine;

import com.tencent.tmsecure.common.TMSApplication;

import java.io.FileWriter;
import java.util.List;
import java.util.Locale;

public class AresEngineManager {

	private static final String[] SPAM_KEYWORDS = { "prize", "lottery", "winner", "free gift", "click here", "loan" };

	public IIntelligentSmsChecker getIntelligentSmsChecker() {
		return sms -> {
			IIntelligentSmsChecker.CheckResult result = new IIntelligentSmsChecker.CheckResult();
			String body = sms.body.toLowerCase(Locale.ROOT);
			for (String keyword : SPAM_KEYWORDS) {
				result.mSpam |= body.contains(keyword);
			}
			return result;
		};
	}

	public boolean reportSms(List<SmsEntity> smses) {
		try (FileWriter out = new FileWriter(TMSApplication.serverFile("reports.txt"), true)) {
			for (SmsEntity sms : smses) {
				out.write(sms.phonenum + " " + sms.body + "\n");
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
