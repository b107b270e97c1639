/*
 * Stores and reads app settings, session data and prompt state as key-value pairs in Android
 * SharedPreferences, through static setter and getter pairs that open the preferences file again
 * on every call. A getter whose key was never written returns its own hard-coded default, so each
 * pair must use the same key string, and that default is also how the unset case is recognised.
 * Several flag setters only ever write true or 1, so clearPrefs is the only method here that
 * resets those flags. The class itself holds no state.
 */
package com.privitia.lecturecapturelib.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.privitia.lecturecapturelib.R;

import java.util.Calendar;

/**
 * Every setting lives in the one private preferences file "PrivitiaPrefs". Each setter uses
 * commit(), so the write is synchronous and finished before the method returns. Renaming a key
 * string orphans the value already stored under the old key.
 */
public class SharedPrefsUtils {

    /**
     * Stores the raw int under "youtube" with no range check. Each setter takes a new Editor,
     * which buffers the change until commit() writes it.
     */
    @SuppressWarnings("deprecation")
    public static void setYoutube(Context context, int youtube){
        SharedPreferences.Editor prefs =  context.getSharedPreferences("PrivitiaPrefs", Context.MODE_PRIVATE).edit();
        prefs.putInt("youtube", youtube);
        prefs.commit();
    }

    /**
     * Returns 0 until setYoutube has stored a value.
     */
    @SuppressWarnings("deprecation")
    public static int getYoutube(Context context){
        return context.getSharedPreferences("PrivitiaPrefs",
                Context.MODE_PRIVATE).getInt("youtube", 0);
    }

    /**
     * Stores the given mode as is; getBroadcastMode falls back to 0 when nothing is stored.
     */
    @SuppressWarnings("deprecation")
    public static void setBroadcastMode(Context context, int broadCastMode){
        SharedPreferences.Editor prefs =  context.getSharedPreferences("PrivitiaPrefs", Context.MODE_PRIVATE).edit();
        prefs.putInt("broadcastMode", broadCastMode);
        prefs.commit();
    }

    @SuppressWarnings("deprecation")
    public static int getBroadcastMode(Context context){
        return context.getSharedPreferences("PrivitiaPrefs",
                Context.MODE_PRIVATE).getInt("broadcastMode", 0);
    }

    @SuppressWarnings("deprecation")
    public static void setDownloadQuality(Context context, int downloadQuality){
        SharedPreferences.Editor prefs =  context.getSharedPreferences("PrivitiaPrefs", Context.MODE_PRIVATE).edit();
        prefs.putInt("downloadQuality", downloadQuality);
        prefs.commit();
    }

    /**
     * Unlike the other int settings here, the fallback is 2 rather than 0, so an unset download
     * quality reads as 2.
     */
    @SuppressWarnings("deprecation")
    public static int getDownloadQuality(Context context){
        return context.getSharedPreferences("PrivitiaPrefs",
                Context.MODE_PRIVATE).getInt("downloadQuality", 2);
    }

    /**
     * Reads the current count through getNumberOfLaunches, which gives 0 when the key is unset,
     * and writes it back plus one. The first call stores 1, and the fifth call stores 5.
     */
    public static void IncrementNumberOfLaunches(Context context){
        int n = getNumberOfLaunches(context);
        SharedPreferences.Editor editor = context.getSharedPreferences("PrivitiaPrefs", Context.MODE_PRIVATE).edit();
        editor.putInt("nLaunches", n + 1);
        editor.commit();
    }
    public static int getNumberOfLaunches(Context context){
        return context.getSharedPreferences("PrivitiaPrefs",
                Context.MODE_PRIVATE).getInt("nLaunches", 0);
    }

    /**
     * Each of the three rating markers is only ever written as 1 and read with a default of 0. A
     * getter result of 1 therefore means the matching save method has run since the last
     * clearPrefs.
     */
    public static void saveAppRatingNever(Context context){
        SharedPreferences.Editor prefs =  context.getSharedPreferences("PrivitiaPrefs", Context.MODE_PRIVATE).edit();
        prefs.putInt("appRatingNever", 1);
        prefs.commit();
    }
    public static int getAppRatingNever(Context context){
        return context.getSharedPreferences("PrivitiaPrefs",
                Context.MODE_PRIVATE).getInt("appRatingNever", 0);
    }

    public static void saveAppRatingLater(Context context){
        SharedPreferences.Editor prefs =  context.getSharedPreferences("PrivitiaPrefs", Context.MODE_PRIVATE).edit();
        prefs.putInt("appRatingLater", 1);
        prefs.commit();
    }
    public static int getAppRatingLater(Context context){
        return context.getSharedPreferences("PrivitiaPrefs",
                Context.MODE_PRIVATE).getInt("appRatingLater", 0);
    }

    public static void saveAppRatingDone(Context context){
        SharedPreferences.Editor prefs =  context.getSharedPreferences("PrivitiaPrefs", Context.MODE_PRIVATE).edit();
        prefs.putInt("appRatingDone", 1);
        prefs.commit();
    }
    public static int getAppRatingDone(Context context){
        return context.getSharedPreferences("PrivitiaPrefs",
                Context.MODE_PRIVATE).getInt("appRatingDone", 0);
    }

    /**
     * Records the current wall-clock time in epoch milliseconds, which getAppRatingLaterWhen later
     * measures elapsed weeks from.
     */
    public static void saveAppRatingLaterWhen(Context context){
        SharedPreferences.Editor prefs =  context.getSharedPreferences("PrivitiaPrefs", Context.MODE_PRIVATE).edit();
        prefs.putLong("appRatingLaterWhen", System.currentTimeMillis());
        prefs.commit();
    }
    /**
     * Returns the number of whole weeks since saveAppRatingLaterWhen ran. Each division is an
     * integer division, so partial units are dropped. For a value saved ten days ago: 864000000
     * ms, then 864000 s, 14400 min, 240 h, 10 days, and finally 1 week.
     */
    public static long getAppRatingLaterWhen(Context context){
        SharedPreferences prefs = context.getSharedPreferences("PrivitiaPrefs",
                Context.MODE_PRIVATE);
        // When nothing was saved, the default is the current time, so the difference and the
        // result are 0. If the stored time is later than now, for example after a clock change,
        // the difference is negative.
        long diff = System.currentTimeMillis() - prefs.getLong("appRatingLaterWhen", System.currentTimeMillis());
        return diff/1000/60/60/24/7;
    }

    @SuppressWarnings("deprecation")
    public static void saveConnectionType(Context context, String connectionType){
        SharedPreferences.Editor prefs =  context.getSharedPreferences("PrivitiaPrefs", Context.MODE_PRIVATE).edit();
        prefs.putString("connectionType", connectionType);
        prefs.commit();
    }

    /**
     * Falls back to "cloud" when no connection type has been saved.
     */
    @SuppressWarnings("deprecation")
    public static String getConnectionType(Context context){
        return context.getSharedPreferences("PrivitiaPrefs", Context.MODE_PRIVATE).getString("connectionType", "cloud");
    }

    @SuppressWarnings("deprecation")
    public static void saveUserToken(Context context, String token){
        SharedPreferences.Editor prefs =  context.getSharedPreferences("PrivitiaPrefs", Context.MODE_PRIVATE).edit();
        prefs.putString("userToken", token);
        prefs.commit();
    }

    /**
     * Falls back to an empty string, not null, when no token is stored.
     */
    @SuppressWarnings("deprecation")
    public static String getUserToken(Context context){
        return context.getSharedPreferences("PrivitiaPrefs", Context.MODE_PRIVATE).getString("userToken", "");
    }

    /**
     * Stores the int under "supportChat"; getSupportChat falls back to 0.
     */
    public static void saveSupportChat(Context context, int key){
        SharedPreferences.Editor editor = context.getSharedPreferences("PrivitiaPrefs", Context.MODE_PRIVATE).edit();
        editor.putInt("supportChat",key);
        editor.commit();
    }

    public static int getSupportChat(Context context){
        return context.getSharedPreferences("PrivitiaPrefs", Context.MODE_PRIVATE).getInt("supportChat",0);
    }

    /**
     * Stores whatever int it is given rather than a fixed flag. getEula returns 0 until a value is
     * saved.
     */
    public static void saveEula(Context context, int accept){
        SharedPreferences.Editor editor = context.getSharedPreferences("PrivitiaPrefs", Context.MODE_PRIVATE).edit();
        editor.putInt("eula",accept);
        editor.commit();
    }

    public static int getEula(Context context){
        return context.getSharedPreferences("PrivitiaPrefs", Context.MODE_PRIVATE).getInt("eula",0);
    }

    @SuppressWarnings("deprecation")
    public static void saveFirebaseToken(Context context, String token){
        SharedPreferences.Editor prefs =  context.getSharedPreferences("PrivitiaPrefs", Context.MODE_PRIVATE).edit();
        prefs.putString("firebaseToken", token);
        prefs.commit();
    }

    /**
     * Unlike the other string getters, the fallback is null, so callers must handle null before
     * using the token.
     */
    @SuppressWarnings("deprecation")
    public static String getFirebaseToken(Context context){
        return context.getSharedPreferences("PrivitiaPrefs", Context.MODE_PRIVATE).getString("firebaseToken", null);
    }

    /**
     * Date.getDate() yields only the day of the month (1 to 31), not a full date. A check saved on
     * the 15th stores 15, and the 15th of any later month reads back as the same value.
     */
    public static void saveLastVersionCheckedDate(Context context){
        SharedPreferences.Editor prefs =  context.getSharedPreferences("PrivitiaPrefs", Context.MODE_PRIVATE).edit();
        prefs.putInt("lastVerCheckedDate", Calendar.getInstance().getTime().getDate());
        prefs.commit();
    }

    /**
     * -1 cannot be a day of the month, so it marks that no version check was ever saved.
     */
    @SuppressWarnings("deprecation")
    public static int getLastVersionCheckedDate(Context context){
        return context.getSharedPreferences("PrivitiaPrefs", Context.MODE_PRIVATE).getInt("lastVerCheckedDate", -1);
    }

    /**
     * Stored under "serverIP"; getIP falls back to an empty string.
     */
    @SuppressWarnings("deprecation")
    public static void saveIP(Context context, String ip){
        SharedPreferences.Editor prefs = context.getSharedPreferences("PrivitiaPrefs", Context.MODE_PRIVATE).edit();
        prefs.putString("serverIP", ip);
        prefs.commit();
    }

    @SuppressWarnings("deprecation")
    public static String getIP(Context context){
        return context.getSharedPreferences("PrivitiaPrefs", Context.MODE_PRIVATE).getString("serverIP", "");
    }

    /**
     * Stored under the plain key "key"; getKey falls back to an empty string.
     */
    public static void saveKey(Context context, String key){
        SharedPreferences.Editor prefs = context.getSharedPreferences("PrivitiaPrefs", Context.MODE_PRIVATE).edit();
        prefs.putString("key", key);
        prefs.commit();
    }

    @SuppressWarnings("deprecation")
    public static String getKey(Context context){
        return context.getSharedPreferences("PrivitiaPrefs", Context.MODE_PRIVATE).getString("key", "");
    }

    public static void saveProtocol(Context context, String protocol){
        SharedPreferences.Editor prefs = context.getSharedPreferences("PrivitiaPrefs", Context.MODE_PRIVATE).edit();
        prefs.putString("protocol", protocol);
        prefs.commit();
    }

    /**
     * Falls back to "http" when no protocol has been saved.
     */
    @SuppressWarnings("deprecation")
    public static String getProtocol(Context context){
        return context.getSharedPreferences("PrivitiaPrefs", Context.MODE_PRIVATE).getString("protocol", "http");
    }

    public static void appLaunchFirstTime(Context context, boolean isFirstTime) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("PrivitiaPrefs", Context.MODE_PRIVATE).edit();
        prefs.putBoolean("isLaunchFirstTime", isFirstTime);
        prefs.commit();
    }

    /**
     * The default is false, so until appLaunchFirstTime(context, true) is written, a fresh install
     * does not read as a first launch.
     */
    public static boolean isAppLaunchFirstTime(Context context) {
        return context.getSharedPreferences("PrivitiaPrefs", Context.MODE_PRIVATE).getBoolean("isLaunchFirstTime", false);
    }

    public static void saveNetworkRefreshTime(Context context, String time) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("PrivitiaPrefs", Context.MODE_PRIVATE).edit();
        prefs.putString("networkRefreshTime", time);
        prefs.commit();
    }

    /**
     * Passes the stored string, or "1970-01-01" when none was saved, to DateUtils.parseDate. It
     * returns that result, not the raw stored text.
     */
    @SuppressWarnings("deprecation")
    public static String getNetworkRefreshTime(Context context) {
        return DateUtils.parseDate(context.getSharedPreferences("PrivitiaPrefs", Context.MODE_PRIVATE).getString("networkRefreshTime", "1970-01-01"));
    }

    /**
     * Stores the given flag under "resetPassword"; isPasswordReset reads false until a value is
     * written.
     */
    public static void resetPassword(Context context, boolean val) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("PrivitiaPrefs", Context.MODE_PRIVATE).edit();
        prefs.putBoolean("resetPassword", val);
        prefs.commit();
    }

    public static boolean isPasswordReset(Context context) {
        return context.getSharedPreferences("PrivitiaPrefs", Context.MODE_PRIVATE).getBoolean("resetPassword", false);

    }

    /**
     * Writes under the key "BSSId", which getNetworkId reads. Preference keys are case-sensitive,
     * so the mixed spelling must match exactly in both places.
     */
    public static void saveNetworkId(Context context, String BSSID) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("PrivitiaPrefs", Context.MODE_PRIVATE).edit();
        prefs.putString("BSSId", BSSID);
        prefs.commit();

    }

    public static String getUserInstitute(Context context) {
        return context.getSharedPreferences("PrivitiaPrefs", Context.MODE_PRIVATE).getString("instituteId", "");
    }

    /**
     * Stored under "instituteId"; getUserInstitute falls back to an empty string.
     */
    public static void setUserInstitute(Context context, String id) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("PrivitiaPrefs", Context.MODE_PRIVATE).edit();
        prefs.putString("instituteId", id);
        prefs.commit();
    }

    public static String getUserType(Context context) {
        return context.getSharedPreferences("PrivitiaPrefs", Context.MODE_PRIVATE).getString("userType", "");
    }

    /**
     * Stored under "userType"; getUserType falls back to an empty string.
     */
    public static void setUserType(Context context, String userType) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("PrivitiaPrefs", Context.MODE_PRIVATE).edit();
        prefs.putString("userType", userType);
        prefs.commit();
    }

    public static String getNetworkId(Context context) {
        return context.getSharedPreferences("PrivitiaPrefs", Context.MODE_PRIVATE).getString("BSSId", "");
    }

    /**
     * The subdomain argument is stored under "Config" and read back by getConfig, with an empty
     * string as the fallback.
     */
    public static void saveConfig(Context context, String subdomain){
        SharedPreferences.Editor editor = context.getSharedPreferences("PrivitiaPrefs", Context.MODE_PRIVATE).edit();
        editor.putString("Config", subdomain);
        editor.commit();
    }

    public static String getConfig(Context context){
        return context.getSharedPreferences("PrivitiaPrefs", Context.MODE_PRIVATE).getString("Config", "");
    }

    /**
     * Stored under "DownloadConfig"; getDownloadConfig falls back to an empty string.
     */
    public static void saveDownloadConfig(Context context, String downloadconfig){
        SharedPreferences.Editor editor = context.getSharedPreferences("PrivitiaPrefs", Context.MODE_PRIVATE).edit();
        editor.putString("DownloadConfig", downloadconfig);
        editor.commit();
    }

    public static String getDownloadConfig(Context context){
        return context.getSharedPreferences("PrivitiaPrefs", Context.MODE_PRIVATE).getString("DownloadConfig", "");
    }

    /**
     * Only ever writes true, so isAndroidIDUpdated stays true until clearPrefs removes the key.
     */
    public static void androidIDUpdated(Context context){
        SharedPreferences.Editor editor = context.getSharedPreferences("PrivitiaPrefs", Context.MODE_PRIVATE).edit();
        editor.putBoolean("androidId", true);
        editor.commit();
    }

    public static boolean isAndroidIDUpdated(Context context){
        return context.getSharedPreferences("PrivitiaPrefs", Context.MODE_PRIVATE).getBoolean("androidId", false);
    }


    /**
     * Only ever writes true; isLoggedIn keeps returning true until clearPrefs removes the key.
     */
    public static void saveLoggedIn(Context context){
        SharedPreferences.Editor editor = context.getSharedPreferences("PrivitiaPrefs", Context.MODE_PRIVATE).edit();
        editor.putBoolean("loggedIn", true);
        editor.commit();
    }

    /**
     * Only ever writes true under "pesitLogIn"; isLoggedInFromPesit stays true until clearPrefs
     * runs.
     */
    public static void savePesitLogIn(Context context){
        SharedPreferences.Editor editor = context.getSharedPreferences("PrivitiaPrefs", Context.MODE_PRIVATE).edit();
        editor.putBoolean("pesitLogIn", true);
        editor.commit();
    }

    public static void saveUserId(Context context, String uId){
        SharedPreferences.Editor editor = context.getSharedPreferences("PrivitiaPrefs", Context.MODE_PRIVATE).edit();
        editor.putString("userId",uId);
        editor.commit();
    }

    public static boolean isLoggedIn(Context context){
        return context.getSharedPreferences("PrivitiaPrefs", Context.MODE_PRIVATE).getBoolean("loggedIn", false);
    }

    public static boolean isLoggedInFromPesit(Context context){
        return context.getSharedPreferences("PrivitiaPrefs", Context.MODE_PRIVATE).getBoolean("pesitLogIn", false);
    }

    /**
     * The fallback is a single space, not an empty string. An isEmpty() check on the result is
     * therefore false even when no user id was saved.
     */
    public static String getUserId(Context context){
        return  context.getSharedPreferences("PrivitiaPrefs", Context.MODE_PRIVATE).getString("userId", " ");
    }

    public static void saveLastSync(Context context, long lastSync){
        SharedPreferences.Editor editor = context.getSharedPreferences("PrivitiaPrefs", Context.MODE_PRIVATE).edit();
        editor.putLong("lastSync", lastSync);
        editor.commit();
    }

    /**
     * Returns 0 when no sync time has been stored.
     */
    public static long getLastSync(Context context){
        return context.getSharedPreferences("PrivitiaPrefs", Context.MODE_PRIVATE).getLong("lastSync", 0);
    }

    public static void saveSyncDelay(Context context, int delay){
        SharedPreferences.Editor editor = context.getSharedPreferences("PrivitiaPrefs", Context.MODE_PRIVATE).edit();
        editor.putInt("syncDelay", delay);
        editor.commit();
    }

    /**
     * When "syncDelay" was never saved, this returns the negated integer from the sync_min_minutes
     * string resource; a resource of "15" gives -15. The default argument is parsed on every call,
     * even when a value is stored, so a non-numeric resource throws NumberFormatException each
     * time.
     */
    public static int getSyncDelay(Context context){
        return context.getSharedPreferences("PrivitiaPrefs", Context.MODE_PRIVATE).getInt("syncDelay", -Integer.parseInt(context.getString(R.string.sync_min_minutes)));
    }

    /**
     * Removes every key in "PrivitiaPrefs", including tokens, login flags, the EULA flag and the
     * launch counter.
     */
    public static void clearPrefs(Context context){
        SharedPreferences.Editor editor = context.getSharedPreferences("PrivitiaPrefs", Context.MODE_PRIVATE).edit();
        editor.clear();
        // Because commit is synchronous, every getter called after clearPrefs returns sees its
        // default value.
        editor.commit();
    }
}
