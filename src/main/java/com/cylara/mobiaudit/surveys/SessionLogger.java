/*
 * Records a timed trail of session events in a static in-memory buffer and appends it to a
 * sessions.txt file kept under each profile and survey folder. start() must run first: it creates
 * the buffer and sets the clock. logEvent adds records only while session recording is enabled and
 * the buffer exists. flush puts a header with the start and flush times in front of the buffered
 * events, writes them out and begins an empty buffer. writeSessionFile and readSessionFile write
 * and read that same file directly.
 */
package com.cylara.mobiaudit.surveys;

import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.util.FileStorage;

public class SessionLogger {
	private static final String TAG = SessionLogger.class.getName();
	/**
	 * Stays null until start() is called, so logEvent does nothing before then.
	 */
	private static StringBuilder buffer = null;
	private static long startTime;
	/**
	 * Time of the previous event in milliseconds. flush leaves it as it is, so the first event
	 * after a flush is timed from the last event before it.
	 */
	private static long lastTime = 0;
	public static void start() {
		buffer = new StringBuilder();
		startTime = System.currentTimeMillis();
		lastTime = startTime;
	}


	// Appends an event code with the time since the previous event; fields are separated
	// by unit separators and records by record separators.
	public static void logEvent(String code, String info) {
		if (MobiAuditApplication.sessionRecordingEnabled) {
			if (buffer != null) {
				long now = System.currentTimeMillis();
				buffer.append(code);
				// Elapsed time since the previous event, or since start(). For example, start at
				// 1000 ms and an event "X" at 1250 ms appends "X250".
				buffer.append(now - lastTime);
				// An empty info string leaves out the unit separator, so the record is just the
				// code followed by the delay.
				if (!"".equals(info)) {
					buffer.append('\u001f');
					buffer.append(info);
				}
				buffer.append('\u001e');
				lastTime = now;
			}
		}
	}

	public static void writeSessionFile(String profileId, String surveyId, String text) {
		FileStorage.writeText(MobiAuditApplication.getAppDataPath() + profileId + "/" + surveyId + "/sessions.txt", text, false);

	}

	public static void flush(String profileId, String surveyId) {
		long flushTime = System.currentTimeMillis();
		// The header opens with a file separator, then the start and flush times in whole seconds,
		// split by group separators. Then comes an "A0" record that repeats both times in
		// milliseconds; for example, a startTime of 5123 gives "5" and then "5123".
		StringBuilder header = (new StringBuilder())
		.append('\u001c')
		.append(Long.toString(startTime/1000))
		.append('\u001d')
		.append(Long.toString(flushTime/1000l))
		.append('\u001d')
		.append("A0")
		.append('\u001f')
		.append(Long.toString(startTime))
		.append('\u001f')
		.append(Long.toString(flushTime))
		.append('\u001e');

		// Inserting at position 0 puts the header ahead of all the events gathered since the last
		// flush.
		buffer.insert(0, header);
		// Passes true where writeSessionFile passes false, on the same path.
		FileStorage.writeText(MobiAuditApplication.getAppDataPath() + profileId + "/" + surveyId + "/sessions.txt", buffer.toString(), true);
		buffer = new StringBuilder();

	}

	public static String readSessionFile(String profileId, String surveyId) {
		return FileStorage.readText(MobiAuditApplication.getAppDataPath() + profileId + "/" + surveyId + "/sessions.txt");
	}
}
