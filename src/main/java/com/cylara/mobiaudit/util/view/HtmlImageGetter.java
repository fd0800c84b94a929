/*
 * Resolves image sources to local files and loads them as drawables at their intrinsic size.
 */
package com.cylara.mobiaudit.util.view;

import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.Html;

import java.io.File;

/**
 * Gives Html.fromHtml the images of a text: an image file on the device (an absolute path, a
 * file: URL, or a path relative to the external storage root, as the app's files are named), at
 * its own size. Remote images are not fetched here (this runs on the UI thread): they give null,
 * and Html shows its placeholder.
 */
public class HtmlImageGetter implements Html.ImageGetter {
    @Override
    public Drawable getDrawable(String source) {
        if (source == null) return null;
        String path = source.startsWith("file://") ? source.substring("file://".length()) : source;
        if (path.contains("://")) return null;
        File file = new File(path);
        // Relative paths, and absolute paths that don't exist, are tried under the external
        // storage root: a missing "/surveys/a.png" is looked up as <root>/surveys/a.png.
        if (!file.isAbsolute() || !file.exists()) {
            file = new File(Environment.getExternalStorageDirectory(), path);
        }
        if (!file.isFile()) return null;
        Drawable drawable = Drawable.createFromPath(file.getAbsolutePath());
        if (drawable != null) {
            // A drawable's bounds start at zero size, so without this it would draw nothing.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        return drawable;
    }
}
