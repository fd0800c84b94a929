package com.cylara.mobiaudit;

import com.cylara.mobiaudit.inbox.InboxSurveysFragment;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Only English and Spanish two-letter codes, the short form parseLocale accepts.
 */
public class AppSettings extends MobiAuditApplication2 {
    public static final Class[] inboxActivities = {InboxSurveysFragment.class};
    public static final HashSet<String> supportedLanguages = new HashSet<String>(Arrays.asList("en", "es"));
    public static final HashSet<String> supportedLocales = new HashSet<String>(Arrays.asList("en", "es"));

}
