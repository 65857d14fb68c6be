/*
 * Caches the three MMS connection strings from the default shared preferences in one static
 * instance. A missing key reads as an empty string.
 */
package message.os11.phone8.free.smsUltils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The MMS connection settings that ApnUtils.initDefaultApns stores in the default preferences.
 */
public class Settings {
    /**
     * Shared by every caller and context. A later change to the preferences is seen only after
     * get(context, true) is called.
     */
    private static Settings settings;

    private String mmsc;
    private String mmsProxy;
    private String mmsPort;

    public static Settings get(Context context) {
        return get(context, false);
    }

    /**
     * The settings are read once and kept; forceReload reads them again.
     */
    public static Settings get(Context context, boolean forceReload) {
        if (settings == null || forceReload) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // A reload builds a new object, so callers still holding the old instance keep the old
            // values.
            settings = new Settings();
            settings.mmsc = prefs.getString("mmsc_url", "");
            settings.mmsProxy = prefs.getString("mms_proxy", "");
            settings.mmsPort = prefs.getString("mms_port", "");
        }
        return settings;
    }

    public String getMmsc() {
        return mmsc;
    }

    public String getMmsProxy() {
        return mmsProxy;
    }

    public String getMmsPort() {
        return mmsPort;
    }
}
