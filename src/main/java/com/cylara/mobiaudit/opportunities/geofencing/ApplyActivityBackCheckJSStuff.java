/*
 * Has no members of its own, so the pages see exactly the methods of ApplyActivityJSStuff, bound
 * to the ApplyActivity passed in.
 */
package com.cylara.mobiaudit.opportunities.geofencing;

import com.cylara.mobiaudit.opportunities.ApplyActivity;
import com.cylara.mobiaudit.opportunities.ApplyActivityJSStuff;

/**
 * Script bridge exposed as "BackCheck" to the back-check and quota-report pages of ApplyActivity.
 * These pages end the screen the way the apply page does: close, success and fail.
 */
public class ApplyActivityBackCheckJSStuff extends ApplyActivityJSStuff {

	public ApplyActivityBackCheckJSStuff(ApplyActivity activity) {
		super(activity);
	}
}
