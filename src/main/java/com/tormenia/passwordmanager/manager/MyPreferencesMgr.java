/*
 * Static getters and setters over the app's default SharedPreferences, covering lock state,
 * keychain location and access method, Dropbox credentials, protection, cache, autolock and
 * display or sound settings. Each getter passes a fallback value, so a key that was never written
 * returns that default rather than failing. Each setter writes with commit(), which saves
 * synchronously and returns a success flag that is ignored everywhere here. The keychain format
 * and key length are not stored; they are derived from the stored access method and the matching
 * stored location.
 */
package com.tormenia.passwordmanager.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class MyPreferencesMgr {
    /**
     * Defaults to false, so the app counts as unlocked until lockApplication has written the flag.
     */
    public static boolean isAppLocked(Context context)
    {
        return getSharedPrefs(context).getBoolean("isAppLocked", false);
    }
    public static void lockApplication(Context context)
    {
         // The flag is saved before the LockMgr timeout is cancelled; unlockApplication leaves any
         // timeout as it is.
         MyPreferencesMgr.setAppLocked(context, true);
         LockMgr.cancelTimeout();
    }
    public static void unlockApplication(Context context)
    {
         MyPreferencesMgr.setAppLocked(context, false);
    }
    public static boolean showVerboseSyncOutput(Context context)
    {
        return getSharedPrefs(context).getBoolean("showVerboseSyncOutput", false);
    }
    private static void setAppLocked(Context context, boolean value)
    {
        getSharedPrefs(context).edit().putBoolean("isAppLocked", value).commit();
    }
    

    public static void setInstallationDate(Context context, long dateInMs) {
        
        getSharedPrefs(context).edit().putLong("installationDate", dateInMs).commit();
    }

    public static long getInstallationDate(Context context) {
        
        // Returns 0 when no installation time has been stored.
        return getSharedPrefs(context).getLong("installationDate", 0);
    }
    
    public static String getKeychainFilePath(Context context)
    {
        
        // Unset gives an empty string rather than null, unlike getPin.
        return getSharedPrefs(context).getString("keychainFilePath", "");
    }
    
    public static boolean isClearCacheRequired(Context context)
    {
        return getSharedPrefs(context).getBoolean("clearCache", false);
    }
    public static boolean isAZLinkShown(Context context)
    {
        return getSharedPrefs(context).getBoolean("showAZLink", false);
    }
    public static boolean showExtendedPropertiesForLogin(Context context)
    {
        return getSharedPrefs(context).getBoolean("showExtendedFields", false);
    }
    /**
     * Every accessor reads and writes the single default preferences file for the context's
     * package, so a key written here is visible to any other code that uses the default
     * preferences.
     */
    private static SharedPreferences getSharedPrefs(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
    
    public static int getAllowedCacheSize(Context context)
    {        
        // The size is kept as a string (default "5") and parsed with new Integer, which throws
        // NumberFormatException for non-numeric text; the result is auto-unboxed to int.
        return new Integer(getSharedPrefs(context).getString("cacheSize", "5"));
    }
    public static void setKeychainFilePath(Context context, String value)
    {
        getSharedPrefs(context).edit().putString("keychainFilePath", value).commit();
    }
    
    
    public static int getKeychainFormatType(Context context)
    {
        // Access method 2 reads the stored keychain name and 1 reads the stored file path; any
        // other value, including the default 0, leaves the location null for
        // FileMgr.getKeychainFormat.
        int keyChainAccessMethod = MyPreferencesMgr.getKeyChainAccessMethod(context);
        
        String keychainLocation = null;
        if (keyChainAccessMethod == 2) // Dropbox
        {
            keychainLocation = MyPreferencesMgr.getKeyChainName(context);
        }
        else if (keyChainAccessMethod == 1) // local file system
        {
            keychainLocation = MyPreferencesMgr.getKeychainFilePath(context);
        }
        
        return FileMgr.getKeychainFormat(keychainLocation);
    }
    
    
    
    
    public static int getKeychainLength(Context context)
    {
        
        int keychainFormat = getKeychainFormatType(context);
        // For example, format 2 gives 128; format 1 or any other value gives 256.
        return (keychainFormat == 2) ? 128 : 256;
    }
    
    
    
    public static int getKeyChainAccessMethod(Context context)
    {
        // Defaults to 0 when unset, a value that getKeychainFormatType handles by passing a null
        // location.
        return getSharedPrefs(context).getInt("KEY_CHAIN_ACCESS_METHOD", 0);
    }
    
    public static void setKeyChainAccessMethod(Context context, int method)
    {
        getSharedPrefs(context).edit().putInt("KEY_CHAIN_ACCESS_METHOD", method).commit();
    }
    
    public static String getKeyChainName(Context context)
    {
        
        return getSharedPrefs(context).getString("keychainFileName", "");
    }
    public static void setKeyChainName(Context context, String value)
    {
        getSharedPrefs(context).edit().putString("keychainFileName", value).commit();
    }
    
    public static String[] getDropboxKeys(Context context) {
        SharedPreferences prefs = getSharedPrefs(context);
        String key = prefs.getString("ACCESS_KEY", null);
        String secret = prefs.getString("ACCESS_SECRET", null);
        // Both values must be non-empty; if either is missing or "", the result is null rather
        // than a partial pair. A returned array holds the key at [0] and the secret at [1].
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(secret)) {
            String[] ret = new String[2];
            ret[0] = key;
            ret[1] = secret;
            return ret;
        } else {
            return null;
        }
    }
 
    public static void storeDropboxKeys(Context context, String key, String secret) {
        // Save the access key for later
        getSharedPrefs(context).edit().putString("ACCESS_KEY", key).putString("ACCESS_SECRET", secret).putInt("KEY_CHAIN_ACCESS_METHOD", 2).commit();
    }
 
    public static void clearKeys(Context context) {
        // Removes only the two credentials; the stored access method keeps its value.
        getSharedPrefs(context).edit().remove("ACCESS_KEY").remove("ACCESS_SECRET").commit();
    }
    
    public static boolean isFastScrollingEnabled(Context context)
    {
        
        return getSharedPrefs(context).getBoolean("useFastScrolling", false);
    }
    public static boolean isPinProtected(Context context)
    {
        
        return getSharedPrefs(context).getBoolean("usePinProtection", false);
    }
    public static boolean isPwdProtected(Context context)
    {
        
        return getSharedPrefs(context).getBoolean("usePasswordProtection", false);
    }
    public static void setPwdProtected(Context context)
    {
        
        // Can only turn protection on; nothing in this class writes false to this key.
        getSharedPrefs(context).edit().putBoolean("usePasswordProtection", true).commit();
    }
   
    
    public static String getPin(Context context)
    {
        
        // Returns null, not "", when no PIN has been stored.
        return getSharedPrefs(context).getString("pin", null);
    }
    public static void setPin(Context context, String pin)
    {
        
        getSharedPrefs(context).edit().putString("pin", pin).commit();
    }

    public static boolean isAutolockUsed(Context context)
    {
        
        return getSharedPrefs(context).getBoolean("useAutolock", false);
    }
    public static int getAutolockInterval(Context context)
    {
        
        String s = getSharedPrefs(context).getString("autolockInterval", "5");
        // Stored as a string with default "5"; non-numeric text makes new Integer throw
        // NumberFormatException.
        return new Integer(s);
    }
    public static boolean isSoundsEnabled(Context context)
    {
        return getSharedPrefs(context).getBoolean("enableSounds", false);
    }
    public static int getVolume(Context context)
    {
        
        String s = getSharedPrefs(context).getString("soundVolume", "3");
        // Stored as a string with default "3" and parsed the same way as the autolock interval.
        return new Integer(s);
    }
    public static float getFontSizeMultiplier(Context context)
    {
        
        String s = getSharedPrefs(context).getString("fontSize", "1.0f");
        // The default "1.0f" parses because Java's float parsing accepts a trailing f suffix,
        // giving 1.0.
        return new Float(s);
    }
}
