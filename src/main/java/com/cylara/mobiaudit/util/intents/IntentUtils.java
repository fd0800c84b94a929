/*
 * Builds one explicit intent per matching activity.
 */
package com.cylara.mobiaudit.util.intents;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.cylara.mobiaudit.MobiAuditApplication;

import java.util.List;

/**
 * Helpers for building chooser intents.
 */
public class IntentUtils {
    /**
     * Adds to intents one copy of intent for each activity that handles it, aimed at that
     * activity (for a chooser's EXTRA_INITIAL_INTENTS); nothing when no activity handles it.
     */
    public static void addIntent(List<Intent> intents, Intent intent) {
        // Flags 0: every matching activity is listed, not only those that accept CATEGORY_DEFAULT.
        List<ResolveInfo> handlers = MobiAuditApplication.getAppContext().getPackageManager()
                .queryIntentActivities(intent, 0);
        for (ResolveInfo handler : handlers) {
            // Each handler gets its own copy, so the caller's intent is left without a component.
            Intent targeted = new Intent(intent);
            targeted.setComponent(new ComponentName(handler.activityInfo.packageName, handler.activityInfo.name));
            targeted.setPackage(handler.activityInfo.packageName);
            intents.add(targeted);
        }
    }
}
