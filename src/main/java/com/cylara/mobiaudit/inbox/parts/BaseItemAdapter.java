package com.cylara.mobiaudit.inbox.parts;

import android.widget.BaseAdapter;

/**
 * Base of the inbox drill-down adapters (clients, sample points, scripts, instances). Each
 * subclass supplies the four BaseAdapter members from SurveyListManager's current selection.
 */
public abstract class BaseItemAdapter extends BaseAdapter {
}
