/*
 * Holds app-wide constants: the inbox fragment classes, the supported language and locale codes,
 * and the base URLs of five servers. A static initializer reads the system property
 * mobiaudit.server once, when the class loads, and passes it to pointServersAt. That method sets
 * all five URL fields from one argument, and a later call overwrites them in place.
 */
package com.cylara.mobiaudit;

import android.app.Application;

import com.cylara.mobiaudit.inbox.InboxSurveysFragment;

import java.util.Arrays;
import java.util.HashSet;

public class AppSettings extends Application {
    public static final Class[] inboxActivities = {InboxSurveysFragment.class};
    public static final HashSet<String> supportedLanguages = new HashSet<String>(Arrays.asList("en", "es"));
    public static final HashSet<String> supportedLocales = new HashSet<String>(Arrays.asList("en", "es"));

    /**
     * The fixed server addresses. -Dmobiaudit.server=https://HOST:PORT (or pointServersAt) points all of them at
     * one server, such as the stub server on this machine.
     */
    public static String profileServerUrl, appServerUrl, platformServerUrl, localizationsServerUrl, demoServerUrl;

    static {
        // If the property is unset, getProperty returns null, so each URL takes its fixed default.
        pointServersAt(System.getProperty("mobiaudit.server"));
    }

    /**
     * Any non-null argument replaces all five URLs together, and null restores every default, so
     * calling it with null undoes an earlier redirect.
     */
    public static void pointServersAt(String server) {
        profileServerUrl = server != null ? server : "https://qualitycontrol.consultancy.example";
        appServerUrl = server != null ? server : "https://app.example";
        platformServerUrl = server != null ? server : "https://platform.example";
        localizationsServerUrl = server != null ? server : "https://localizations.example";
        demoServerUrl = server != null ? server : "https://demo.example";
    }

}
