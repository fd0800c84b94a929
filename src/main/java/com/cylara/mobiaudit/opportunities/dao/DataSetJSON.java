/*
 * Gson leaves dataset or data null when its key is missing from the reply, so readers must allow
 * for either.
 */
package com.cylara.mobiaudit.opportunities.dao;

import java.util.ArrayList;

/**
 * Gson target of the getDataSet.asp reply, {"dataset":{"data":[row, ...]}}.
 */
public class DataSetJSON {

	public Dataset dataset;

	public static class Dataset {
		public ArrayList<MailboxRow> data;
	}
}
