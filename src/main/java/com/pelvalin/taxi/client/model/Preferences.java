/*
 * Persists app settings in a private SharedPreferences file named at construction: server address,
 * auth token, installation id, font, night mode, widget positions, the side-map flag, a forced
 * sign-in flag and the time an app update was last put off. Every getter reopens the file through
 * open() and supplies a default when its key is missing, some of them drawn from app resources.
 * Day and night theme ids are held only in fields and are lost with the instance. Most setters
 * write with commit, which blocks until the value is stored; the widget and sign-in setters use
 * apply, which writes in the background.
 */
package com.pelvalin.taxi.client.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.annotation.StyleRes;

import com.pelvalin.taxi.client.R;
import com.pelvalin.taxi.client.infrastructure.FontStyle;

import java.io.File;

import org.joda.time.DateTime;
import org.joda.time.Hours;

public class Preferences {

    /**
     * Key names inside the preferences file; renaming one orphans any value already stored under
     * the old name.
     */
    private static final String INSTALLATION_UUID = "INSTALLATION_UUID";
    private static final String FONT_STYLE = "FONT_STYLE";
    private static final String NIGHT_MODE = "NIGHT_MODE";
    private static final String SERVER = "SERVER";
    private static final String PORT = "PORT";
    private static final String SIDE_MAP_ENABLED = "SIDE_MAP_ENABLED";
    private static final String UPDATE_IGNORED = "UPDATE_IGNORED";
    private static final String TOKEN = "TOKEN";
    private static final String WIDGET_ENABLED = "WIDGET_ENABLED";
    private static final String WIDGET_PORTRAIT_X = "WIDGET_PORTRAIT_X";
    private static final String WIDGET_PORTRAIT_Y = "WIDGET_PORTRAIT_Y";
    private static final String WIDGET_LANDSCAPE_X = "WIDGET_LANDSCAPE_X";
    private static final String WIDGET_LANDSCAPE_Y = "WIDGET_LANDSCAPE_Y";

    private static final String FORCE_SIGN_IN = "FORCE_SIGN_IN";

    /**
     * Window for isAppUpdateDelayed, measured in whole hours.
     */
    private static final int IGNORE_APP_UPDATE_HOURS = 24;
    /**
     * Held only in memory and 0 until a setter runs; never written to the file.
     */
    @StyleRes
    private int nightTimeThemeId;
    @StyleRes
    private int dayTimeThemeId;
    private final String fileName;
    private final Context context;

    public Preferences(String fileName, Context context) {
        this.fileName = fileName;
        this.context = context;
    }

    /**
     * Returns null when no delay was ever stored or after resetAppUpdateDelay removed it; the
     * contains check keeps the 0 default from being read as a real time.
     */
    private DateTime getUpdateIgnored() {
        return open().contains(UPDATE_IGNORED) ? new DateTime(open().getLong(UPDATE_IGNORED, 0)) : null;
    }

    public void delayAppUpdate() {
        edit().putLong(UPDATE_IGNORED, DateTime.now().getMillis()).commit();
    }

    protected SharedPreferences.Editor edit() {
        return open().edit();
    }

    public boolean forceSignIn() {
        return open().getBoolean(FORCE_SIGN_IN, false);
    }

    @StyleRes
    public int getDayTimeThemeId() {
        return dayTimeThemeId;
    }

    /**
     * Stores the enum name; valueOf throws IllegalArgumentException if the stored text matches no
     * FontStyle constant.
     */
    public FontStyle getFontStyle() {
        return FontStyle.valueOf(open().getString(FONT_STYLE,
                FontStyle.Medium.name()));
    }

    /**
     * The initial server settings come only from resources, unlike getServerHost and
     * getServerPort, which prefer stored values over resource defaults.
     */
    public String getInitServerHost() {
        return context.getString(R.string.init_server_host);
    }

    public String getInitServerPath() {
        return context.getString(R.string.init_server_path);
    }

    public int getInitServerPort() {
        return context.getResources().getInteger(R.integer.init_server_port);
    }

    public String getInstallationUUID() {
        return open().getString(INSTALLATION_UUID, null);
    }

    @StyleRes
    public int getNightTimeThemeId() {
        return nightTimeThemeId;
    }

    public String getServerHost() {
        return open().getString(SERVER, context.getString(R.string.default_server_host));
    }

    public int getServerPort() {
        return open().getInt(PORT,
                context.getResources().getInteger(R.integer.default_server_port));
    }

    public boolean getSideMapEnabled() {
        return open().getBoolean(SIDE_MAP_ENABLED, true);
    }

    public String getToken() {
        return open().getString(TOKEN, null);
    }

    /**
     * A fixed file name in the public Downloads directory; nothing here checks that the file
     * exists.
     */
    public File getUpdatePackagePath() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "DriverApp.apk");
    }

    public boolean getWidgetEnabled() {
        return open().getBoolean(WIDGET_ENABLED, true);
    }

    public int getWidgetLandscapeX() {
        return open().getInt(WIDGET_LANDSCAPE_X, 0);
    }

    public int getWidgetLandscapeY() {
        return open().getInt(WIDGET_LANDSCAPE_Y, 0);
    }

    public int getWidgetPortraitX() {
        return open().getInt(WIDGET_PORTRAIT_X, 0);
    }

    public int getWidgetPortraitY() {
        return open().getInt(WIDGET_PORTRAIT_Y, 0);
    }

    /**
     * Hours.hoursBetween truncates, so a delay stored at 10:00 still holds at 10:59 the next day
     * (24 hours) and lapses at 11:00 (25 hours). A stored time later than now gives negative
     * hours, which also counts as delayed.
     */
    public boolean isAppUpdateDelayed() {
        DateTime ignoreTime = getUpdateIgnored();
        return ignoreTime != null &&
                Hours.hoursBetween(ignoreTime, DateTime.now()).getHours() <= IGNORE_APP_UPDATE_HOURS;
    }

    public boolean isInNightMode() {
        return open().getBoolean(NIGHT_MODE, false);
    }

    /**
     * Every read and every edit goes through here with MODE_PRIVATE, fetching the preferences
     * again on each call instead of keeping a reference.
     */
    protected SharedPreferences open() {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public void resetAppUpdateDelay() {
        edit().remove(UPDATE_IGNORED).commit();
    }

    public void setDayTimeThemeId(int resource) {
        dayTimeThemeId = resource;
    }

    public void setFontStyle(FontStyle fontStyle) {
        edit().putString(FONT_STYLE, fontStyle.name()).commit();
    }

    /**
     * apply returns before the value reaches disk, so if the process dies right after the call,
     * the value may not be saved.
     */
    public void setForceSignIn(boolean forceSignIn) {
        edit().putBoolean(FORCE_SIGN_IN, forceSignIn).apply();
    }

    public void setInstallationUUID(String uuid) {
        edit().putString(INSTALLATION_UUID, uuid).commit();
    }

    public void setNightTimeThemeId(int resource) {
        nightTimeThemeId = resource;
    }

    public void setServerHost(String server) {
        edit().putString(SERVER, server).commit();
    }

    public void setServerPort(int port) {
        edit().putInt(PORT, port).commit();
    }

    public void setSideMapEnabled(boolean enabled) {
        edit().putBoolean(SIDE_MAP_ENABLED, enabled).commit();
    }

    public void setToken(String token) {
        edit().putString(TOKEN, token).commit();
    }

    public void setWidgetEnabled(boolean enabled) {
        edit().putBoolean(WIDGET_ENABLED, enabled).apply();
    }

    public void setWidgetLandscapeX(int x) {
        edit().putInt(WIDGET_LANDSCAPE_X, x).apply();
    }

    public void setWidgetLandscapeY(int y) {
        edit().putInt(WIDGET_LANDSCAPE_Y, y).apply();
    }

    public void setWidgetPortraitX(int x) {
        edit().putInt(WIDGET_PORTRAIT_X, x).apply();
    }

    public void setWidgetPortraitY(int y) {
        edit().putInt(WIDGET_PORTRAIT_Y, y).apply();
    }

    /**
     * Reads and then writes without locking, so two concurrent calls can both read the same value
     * and flip the mode once instead of twice.
     */
    public void switchMode() {
        boolean currentMode = isInNightMode();
        (edit().putBoolean(NIGHT_MODE, !currentMode)).commit();
    }
}
