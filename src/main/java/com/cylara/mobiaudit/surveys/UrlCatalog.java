/*
 * Holds one shared list of URL items parsed by Gson from the urls.json asset. getUrls loads the
 * list on first use and reload reads the asset again. If reading fails, the exception is printed
 * and the list keeps its previous value, so getUrls can return null. isEnabled always returns
 * false.
 */
package com.cylara.mobiaudit.surveys;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.URLListItem;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class UrlCatalog {


	private ArrayList<URLListItem> urls;
	private static UrlCatalog instance = null;

	public static UrlCatalog getInstance() {
		if (instance == null) {
			instance = new UrlCatalog();
		}
		return instance;
	}


	private void loadUrls() {
		try {
			InputStream is = MobiAuditApplication.getAppContext().getAssets().open("urls.json");
			String text = IOUtils.toString(is);
			IOUtils.closeQuietly(is);
			// The TypeToken subclass keeps the generic list type at run time, so Gson can build
			// URLListItem elements instead of plain maps.
			urls = new Gson().fromJson(text, new TypeToken<ArrayList<URLListItem>>(){}.getType());
		} catch (IOException e1) {
			e1.printStackTrace();
		}

	}


	public boolean isEnabled() {
		return false;
	}

	public void reload() {
		loadUrls();
	}

	public ArrayList<URLListItem> getUrls() {
		if (urls == null) {
			reload();
		}
		return urls;
	}

}
