/*
 * Runs the app once under Robolectric and dumps what its launcher activity ends up showing. The
 * stub server is started once for the class. start() then optionally stores a profile from the
 * system properties and launches the app. When the launcher finishes itself at once, it walks
 * through the office chooser. When a user was given, it unlocks the lock screen and waits out a
 * manual sync. The visible text is printed as an indented tree by the recursive print, and the
 * decor view is drawn into a bitmap saved as PNG; native graphics and the fixed screen qualifiers
 * make the pixels real and the size repeatable.
 */
package com.cylara.mobiaudit;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.sync.SyncManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The README's start command: runs the app under Robolectric as Android would (the Application from the manifest,
 * then the launcher activity), prints the texts on the screen and writes target/screenshots/start.png. On a first
 * start it prints the office chooser and takes the first office listed, as a user would, then goes on.
 * The app's servers are the stub server, started on this machine. With -Dstart.user=NAME -Dstart.password=PW it
 * first stores that user's profile, unlocks the lock screen and lets a sync fill the inbox.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {
	@BeforeClass
	public static void server() {
		AppRun.server();
	}

	@Test
	public void start() throws Exception {
		// Without this property both the profile step and the unlock step are skipped, so the two
		// checks on user must stay in agreement.
		String user = System.getProperty("start.user");
		if (user != null) {
			AppRun.addProfile(user, System.getProperty("start.password"));
		}
		MobiAudit app = AppRun.<MobiAudit>firstStart().get();
		// The launcher finishing itself straight away is the only sign used here to tell a first
		// start from a normal one.
		if (app.isFinishing()) {
			// a first start: the office chooser; the first office listed is chosen and the app starts anew
			OfficeChooser chooser = AppRun.<OfficeChooser>next(app).get();
			print(chooser.getWindow().getDecorView(), "");
			((android.widget.ListView) chooser.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
			app = AppRun.<MobiAudit>next(chooser).get();
		}
		if (user != null) {
			LockScreen lock = AppRun.<LockScreen>next(app).get();
			((EditText) lock.findViewById(R.id.password)).setText(System.getProperty("start.password"));
			lock.findViewById(R.id.buttonUnlock).performClick();
			// Robolectric does not route a finished activity's result back by itself, so the lock
			// screen's result code and intent are handed to the app by hand before the sync is
			// started.
			shadowOf(app).receiveResult(lock.getIntent(), shadowOf(lock).getResultCode(), shadowOf(lock).getResultIntent());
			app.startManualSync();
			// Polls until the sync manager clears its syncing flag, so the printout and screenshot
			// show the inbox as the sync left it.
			AppRun.waitFor(() -> !SyncManager.getInstance().syncing);
		}
		View decor = app.getWindow().getDecorView();
		print(decor, "");
		// The decor view is already laid out at this point, so its width and height size the
		// bitmap; ARGB_8888 keeps an alpha channel for the PNG.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File out = new File("target/screenshots/start.png");
		// mkdirs creates the screenshots folder when it is missing; its result is not checked, and
		// a folder that already exists is fine.
		out.getParentFile().mkdirs();
		try (OutputStream os = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		System.out.println("screenshot: " + out.getAbsolutePath());
	}

	private static void print(View v, String indent) {
		// Returning here also skips every child, since a hidden group hides its whole subtree.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are left out so the printout holds only words on the screen; each level of
		// nesting adds two spaces to the indent.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(indent + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
			}
		}
	}
}
