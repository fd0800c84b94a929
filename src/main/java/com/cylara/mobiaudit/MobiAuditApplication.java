package com.cylara.mobiaudit;

import java.util.Arrays;
import java.util.HashSet;

public class MobiAuditApplication extends AppSettings {

	/**
	 * Both sets hold only "en", so English is the only listed language.
	 */
	public static final HashSet<String> supportedLanguages2 = new HashSet<String>(Arrays.asList("en"));
	public static final HashSet<String> enabledLanguages = new HashSet<String>(Arrays.asList("en"));
}
