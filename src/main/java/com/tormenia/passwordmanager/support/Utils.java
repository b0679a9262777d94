/*
 * A grab bag of static helpers for an Android password manager: string templating and reversible
 * character shifting, gzip inflation of byte arrays, file-tree sizing and deletion for cache
 * trimming, clipboard clearing, network and device reporting, and form and email validation. The
 * methods hold no state between calls, apart from one precompiled email pattern. Several helpers
 * build on others: clearCache measures the cache with getDirSizeInMegabytes and removes it with
 * deleteDir, and getEmailIntent prepends the text from getDetailedDeviceInfo, which in turn uses
 * getAppVersion and getNetworkConnection. Failures are mostly caught, handed to logMsg and turned
 * into a fallback return value rather than thrown.
 */
package com.tormenia.passwordmanager.support;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import com.tormenia.passwordmanager.R;
import com.tormenia.passwordmanager.activity.ActivityHelper;
import com.tormenia.passwordmanager.manager.MyPreferencesMgr;

import org.apache.commons.codec.binary.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class Utils {

    /**
     * Sorts in place; a null or empty list is left alone, and any exception from the comparator is
     * caught and passed to logMsg instead of reaching the caller.
     */
    public static <T> void doSort(List<T> listToSort, Comparator<T> comparator) {
        try {
            if (listToSort != null && !listToSort.isEmpty()) {
                Collections.sort(listToSort, comparator);
            }
        } catch (Exception ex) {
            Utils.logMsg("problem with sorting files: " + getExceptionMsg(ex));
        }
    }

    public static DisplayMetrics getDisplayMetrics(Activity ctx) {
        DisplayMetrics dMetrics = new DisplayMetrics();
        ctx.getWindowManager().getDefaultDisplay().getMetrics(dMetrics);
        return dMetrics;
    }

    /**
     * Fills positional placeholders: parameter i replaces the first "%(i+1)". For example "Hi %1,
     * you have %2" with {"Bob","3"} gives "Hi Bob, you have 3". An empty or null parameter is
     * skipped, so its placeholder stays in the text.
     */
    public static String getStringWithParams(String originString, String[] params) {
        if (params == null || params.length <= 0 || TextUtils.isEmpty(originString)) {
            return originString;
        }

        for (int i = 0; i < params.length; i++) {
            if (TextUtils.isEmpty(params[i])) {
                continue;
            }

            // quoteReplacement keeps '$' and '\' in a parameter literal; without it replaceFirst
            // would read them as group references.
            originString = originString.replaceFirst("%" + (i + 1), Matcher.quoteReplacement(params[i]));
        }

        return originString;
    }

    public static String getStringWithParams(final String originString, String param) {
        String[] params = new String[1];
        params[0] = param;
        return getStringWithParams(originString, params);
    }

    /**
     * Shifts each character: codes above 'n' go up by 5 and the rest go down by 8, then a fixed
     * prefix is prepended. For example 'a' (97) becomes 'Y' (89).
     */
    public static String obfuscate(String value) {
        StringBuffer sb = new StringBuffer();
        char c;
        for (int i = 0; i < value.length(); i++) {
            c = value.charAt(i);
            if (c > 'n') {
                c += 5;
            } else {
                c -= 8;
            }
            sb.append(c);
        }
        return "tw2xp" + sb.toString();
    }

    /**
     * Strips the first occurrence of the prefix, then undoes the shift by testing the stored
     * character against 'n': 'Y' (89) is not above 'n', so it gains 8 and becomes 'a' (97) again.
     */
    public static String deobfuscate(String value) {
        StringBuffer sb = new StringBuffer();
        String stripped = value.replaceFirst("tw2xp", "");
        char c;
        for (int i = 0; i < stripped.length(); i++) {
            c = stripped.charAt(i);
            if (c > 'n') {
                c -= 5;
            } else {
                c += 8;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    public static String getCurrentTimeString() {
        // 24-hour clock in the default locale and time zone.
        final String TIME_PATTERN = "HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(TIME_PATTERN);
        return sdf.format(new Date());
    }

    public static void delayAction(Runnable task, long delay) {
        // A no-argument Handler binds to the calling thread's Looper, so this must be called from
        // a thread that has one, such as the main thread; the task then runs on that same thread.
        Handler handler = new Handler();
        handler.postDelayed(task, delay);
    }

    //for soft exceptions
    public static String getExceptionMsg(Exception ex) {
        // Falls back to the exception class name when there is no message, and to "Unknown" for a
        // null exception.
        String msg = "Unknown";
        if (ex != null) {
            if (!TextUtils.isEmpty(ex.getMessage())) {
                msg = ex.getMessage();
            } else {
                msg = ex.getClass().getName();
            }
        }
        return msg;
    }

    /**
     * Inflates gzip data in 4096-byte chunks into a growing buffer. Any read or format error is
     * caught and null is returned, so callers must check for null. Both streams are closed in
     * finally whether or not inflation succeeded.
     */
    public static byte[] unzipBa(byte[] ba) {
        ByteArrayOutputStream baOut = new ByteArrayOutputStream();
        //be safe and initialize them..
        GZIPInputStream zis = null;
        byte[] res = null;
        try {
            zis = new GZIPInputStream(new BufferedInputStream(new ByteArrayInputStream(ba)));
            int len;
            int allLen = 0;
            final int BUFF_SIZE = 4096;
            byte[] buff = new byte[BUFF_SIZE];
            while ((len = zis.read(buff)) != -1) {
                allLen += len;
                baOut.write(Utils.copyOfRange(buff, 0, len));
            }
            res = baOut.toByteArray();
            logMsg("unzipped array len : " + res.length);
        } catch (Exception e) {
            Utils.logMsg("EXCEPTION:" + Utils.getExceptionMsg(e));
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (Exception ex) {
                    logMsg("cannot close zis" + getExceptionMsg(ex));
                }
            }
            if (baOut != null) {
                try {
                    baOut.close();
                } catch (Exception ex) {
                    logMsg("cannot close baOut" + ex.getMessage());
                }
            }
        }
        return res;
    }

    /**
     * Unlike a plain arraycopy, an end past the array's length is allowed and the tail is
     * zero-filled: original length 3, start 1, end 5 gives a 4-byte result with 2 copied bytes and
     * 2 zeros. start > end throws.
     */
    public static byte[] copyOfRange(byte[] original, int start, int end) {
        if (start > end) {
            throw new IllegalArgumentException("" + start + " > " + end);
        }
        byte[] result = new byte[end - start];
        System.arraycopy(original, start, result, 0, Math.min(original.length - start, end - start));
        return result;
    }

    public static void logMsg(String msg) {
    }

    public static void logRAMStatusMsg(Context ctx, String msg) {
    }

    /**
     * Only direct children are toggled; nested groups keep the enabled state of their own
     * children.
     */
    public static void setEnabled(ViewGroup vg, boolean enabled) {
        for (int i = 0, count = vg.getChildCount(); i < count; i++) {
            vg.getChildAt(i).setEnabled(enabled);
        }
    }

    public static String getAppVersion(Context c) {
        // Returns an empty string when the package info cannot be read.
        String versionName = "";
        try {
            PackageInfo pInfo = getPackageInfo(c);
            versionName = pInfo.versionName;
        } catch (Exception e) {
            //ignore error
        }
        return versionName;
    }

    public static int getAppNameResId(Context ctx) {
        return ctx.getApplicationInfo().labelRes;
    }

    public static PackageInfo getPackageInfo(Context c) throws PackageManager.NameNotFoundException {
        PackageManager pm = c.getPackageManager();
        return pm.getPackageInfo(c.getPackageName(), 0);
    }

    /**
     * Looks a string up by resource name. If the name is unknown, the lookup fails, the exception
     * is caught and the name itself is returned, so the UI shows the raw key instead of failing.
     */
    public static String getResourceString(String resourceName, Context ctx) {
        String resValue = resourceName;
        try {
            resValue = ctx.getString(ctx.getResources().getIdentifier(resourceName, "string", "com.tormenia.passwordmanager"));
        } catch (Exception ex) {
            logMsg("ERROR: resource " + resourceName + " not found in res files reason:" + ex.getMessage());
        }
        return resValue;
    }

    //returns false and displays error message when a required field is empty OR longer than the max length
    public static boolean checkEditText(final EditText editText, String fieldName, boolean isMandatory, int maxLength) {
        // The mandatory-empty case wins; otherwise only the length is checked, so an empty
        // optional field passes whenever maxLength is not negative.
        String inputText = editText.getText().toString();
        boolean hasProblem = false;
        if (TextUtils.isEmpty(inputText) && isMandatory) {
            editText.setError("Please specify the " + fieldName + "..");
            hasProblem = true;
        } else if (inputText.length() > maxLength) {
            editText.setError("Lenght of the " + fieldName + " must not be more than " + maxLength + " chars..");
            hasProblem = true;
        }
        return !hasProblem;
    }

    /**
     * Scans from the first row for the row whose colName value equals idToSelect and returns its
     * position, or -1 when there is no match or idToSelect is -1. On a match the cursor stays on
     * that row; otherwise it ends past the last row.
     */
    public static int moveCursor(Cursor cur, String colName, long idToSelect) {
        long id = -1;
        int idColumnIndex = 0;
        int position = -1;

        if (idToSelect != -1L) {
            idColumnIndex = cur.getColumnIndexOrThrow(colName);
            if (cur.moveToFirst()) {
                do {
                    id = cur.getLong(idColumnIndex);
                    if (id == idToSelect) {
                        position = cur.getPosition();
                        break;
                    }
                } while (cur.moveToNext());
            }
        }
        return position;
    }

    //--- array functions ---//
    public static String[] joinArrays(String[] source, String[] toAppend) {
        // When source is empty, the toAppend array itself is returned rather than a copy, so later
        // writes to the result also change toAppend.
        String[] resArray = toAppend;
        if (source.length != 0) {
            resArray = new String[source.length + toAppend.length];
            System.arraycopy(source, 0, resArray, 0, source.length);
            System.arraycopy(toAppend, 0, resArray, source.length, toAppend.length);
        }
        return resArray;
    }

    /**
     * A non-null geocoder result replaces the coordinates entirely. Otherwise latitude and
     * longitude are shown in decimal degrees, and accuracy is added with two decimals only when it
     * is positive, e.g. 12.345f becomes "12.35m".
     */
    public static String locationToText(String provider, double latitude, double longitude, float accuracy, String geoResult) {
        StringBuilder sb = new StringBuilder();
        sb.append(provider).append(" (");
        if (geoResult != null) {
            sb.append(geoResult);
        } else {
            sb.append("Lat: ").append(Location.convert(latitude, Location.FORMAT_DEGREES)).append(", ");
            sb.append("Lon: ").append(Location.convert(longitude, Location.FORMAT_DEGREES));
            if (accuracy > 0) {
                sb.append(", ");
                sb.append("\u00ac\u00b1").append(String.format("%.2f", accuracy)).append("m");
            }
        }
        sb.append(")");
        return sb.toString();
    }

    public static String getExceptionStackAsString(Exception ex) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        // Wraps the full stack trace in banner lines so it stands out when embedded in a larger
        // text such as an email body.
        return (new StringBuffer("\n=====INTERNAL ERROR:======\n")).append(sw.getBuffer().toString()).append("\n============\n").toString();
    }

    public static boolean isEmailValid(String email) {
        if (!TextUtils.isEmpty(email)) {
            return mEmailValidationPattern.matcher(email).matches();
        }
        return false;
    }

    public static void killProcess(Context ctx) {
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks the system to kill background processes of this app's own package.
        activityManager.killBackgroundProcesses(ctx.getPackageName());
    }

    /**
     * A plain file returns its own length; a directory is walked recursively and the lengths of
     * all files below it are summed.
     */
    public static long getDirSize(File dir) {
        long size = 0;
        if (dir.isFile()) {
            size = dir.length();
        } else {
            File[] subFiles = dir.listFiles();

            // A folder that cannot be listed counts as empty.
            for (File file : null != subFiles ? subFiles : new File[0]) {
                if (file.isFile()) {
                    size += file.length();
                } else {
                    size += getDirSize(file);
                }
            }

        }
        return size;
    }

    public static long getDirSizeInMegabytes(File dir) {
        // Integer division truncates: 1,572,864 bytes (1.5 MiB) gives 1.
        return getDirSize(dir) / 1024 / 1024;
    }

    /**
     * Deletes children depth-first and stops at the first child that cannot be deleted, returning
     * false and leaving the rest in place. Any exception is caught and also yields false. On
     * success the directory itself is removed too.
     */
    public static boolean deleteDir(File dir) {
        boolean success = false;
        try {
            if (dir != null && dir.isDirectory()) {
                String[] children = dir.list();
                for (int i = 0; i < children.length; i++) {
                    success = deleteDir(new File(dir, children[i]));
                    if (!success) {
                        return false;
                    }
                }
            }
            // The directory is now empty so delete it
            success = dir.delete();
        } catch (Exception ex) {
            logMsg("Cannot Delete Cache:" + getExceptionMsg(ex));
        }
        return success;
    }

    public static void clearClipboard(Activity activity) {
        ClipboardManager clipMgr = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The toast is shown and the clipboard emptied only when it currently holds text, so an
        // already empty clipboard produces no message.
        if (!TextUtils.isEmpty(clipMgr.getText())) {
            ActivityHelper.showToast(activity, CommonConstants.ToastMsg.INFO, activity.getString(R.string.ClipboardClearedMsg));
            clipMgr.setText("");
        }
    }

    /**
     * Runs only when the preferences ask for cache clearing and the cache has reached the allowed
     * size in whole megabytes. Note that deleteDir removes the cache directory itself as well as
     * its contents.
     */
    public static void clearCache(Context ctx) {
        Utils.logRAMStatusMsg(ctx, "before clearing cache " + Utils.getActivityName(ctx));
        if (MyPreferencesMgr.isClearCacheRequired(ctx)) {
            File dirCache = ctx.getCacheDir();
            if (dirCache.isDirectory()) {
                if (Utils.getDirSizeInMegabytes(dirCache) >= MyPreferencesMgr.getAllowedCacheSize(ctx)) {
                    Toast.makeText(
                            ctx,
                            ctx.getString(R.string.ClearingCacheMsg),
                            Toast.LENGTH_SHORT).show();
                    deleteDir(dirCache);
                }
            }
        }
        Utils.logRAMStatusMsg(ctx, "after clearing cache " + Utils.getActivityName(ctx));
    }

    public static NetworkInfo getNetworkConnection(Context ctx) {
        NetworkInfo infoToReturn = null;
        ConnectivityManager connec = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Types are checked in this order and the first one that is connected or connecting wins,
        // so mobile is reported ahead of Wi-Fi when both are up; null entries are skipped.
        NetworkInfo[] allNetworks = new NetworkInfo[]
                {
                        connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE),
                        connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI),

                        connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_DUN),
                        connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI),
                        connec.getNetworkInfo(ConnectivityManager.TYPE_WIMAX),
                        connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_SUPL),
                        connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS)
                };

        for (int i = 0 ; i < allNetworks.length; i++) {
            if (allNetworks[i] != null && (allNetworks[i].getState() == NetworkInfo.State.CONNECTED
                    || allNetworks[i].getState() == NetworkInfo.State.CONNECTING)) {
                infoToReturn = allNetworks[i];
                break;
            }
        }
        // Null means no listed network is connected or connecting.
        return infoToReturn;
    }


    /**
     * Builds a plain-text report framed by dashed lines, adding each build field only when it is
     * non-empty. If anything throws, the remaining fields are dropped silently, but the closing
     * line is still appended, so the report is always framed.
     */
    public static String getDetailedDeviceInfo(Activity activity) {
        String LINE = "-----------------------\n";
        StringBuilder sb = new StringBuilder(LINE);

        String AppVersion = "1Password version: " + Utils.getAppVersion(activity);
        sb.append(AppVersion);

        try {
            String str;

            str = android.os.Build.DEVICE;
            if (!TextUtils.isEmpty(str)) {
                sb.append("\nDevice: " + str);
            }

            str = android.os.Build.BRAND;
            if (!TextUtils.isEmpty(str)) {
                sb.append("\nBrand: " + str);
            }

            str = android.os.Build.DISPLAY;
            if (!TextUtils.isEmpty(str)) {
                sb.append("\nDisplay: " + str);
            }

            str = android.os.Build.MODEL;
            if (!TextUtils.isEmpty(str)) {
                sb.append("\nModel: " + str);
            }

            str = android.os.Build.MANUFACTURER;
            if (!TextUtils.isEmpty(str)) {
                sb.append("\nManufacturer: " + str);
            }

            str = android.os.Build.TYPE;
            if (!TextUtils.isEmpty(str)) {
                sb.append("\nType: " + str);
            }

            str = android.os.Build.VERSION.SDK + " " + android.os.Build.VERSION.RELEASE + "  ("
                    + android.os.Build.VERSION.CODENAME + ")";
            if (!TextUtils.isEmpty(str)) {
                sb.append("\nVersion: " + str);
            }

            str = android.os.Build.VERSION.SDK + " " + android.os.Build.VERSION.RELEASE + "  ("
                    + android.os.Build.VERSION.CODENAME + ")";
            if (!TextUtils.isEmpty(str)) {
                sb.append("\nVersion: " + str);
            }

            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            sb.append("\nScreen: " + dm.widthPixels + " x " + dm.heightPixels);

            NetworkInfo info = getNetworkConnection(activity);
            // A null result from getNetworkConnection is reported as having no network rather than
            // throwing.
            str = (info != null) ? "Network: " + info.getTypeName() : "No wireless network available";
            sb.append("\n" + str);
        } catch (Exception ex) { /* NO-OP */
        }
        sb.append("\n-----------------------");

        return sb.toString();
    }

    public static AlertDialog getHTMDialog(Activity activity, String html, int title) {
        // html is a file name relative to the app's assets folder; the WebView loads it as the
        // dialog body.
        WebView wv = new WebView(activity);
        wv.loadUrl("file:///android_asset/" + html);
        AlertDialog d = new AlertDialog.Builder(activity)
                .setView(wv)
                .setTitle(title)
                .setPositiveButton(R.string.OkBtn, null)
                .create();
        return d;
    }


    /**
     * The device report is prepended to the user's message so every support mail carries it; the
     * chooser lets the user pick the mail app.
     */
    public static Intent getEmailIntent(Activity activity, String emailAddress, String saySubject, String message) {
        String deviceInfo = Utils.getDetailedDeviceInfo(activity);
        String body = deviceInfo + message;
        Intent sendIntent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress}).putExtra(Intent.EXTRA_SUBJECT, saySubject).putExtra(Intent.EXTRA_TEXT, body).setType("text/plain");
        return Intent.createChooser(sendIntent, "Send mail...");
    }

    /**
     * Checks INTERNET, WRITE_EXTERNAL_STORAGE and ACCESS_NETWORK_STATE in that order and returns
     * false at the first one not granted.
     */
    public static boolean checkAppPermissions(Context ctx) {
        int res = ctx.checkCallingOrSelfPermission(Manifest.permission.INTERNET);
        if (res != PackageManager.PERMISSION_GRANTED) {
            return false;
        } else {
            res = ctx.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (res != PackageManager.PERMISSION_GRANTED) {
                return false;
            } else {
                res = ctx.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE);
                if (res != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Hashes the platform-default byte encoding of the text with SHA-1 and Base64-encodes the
     * 20-byte digest into 28 characters. If SHA-1 is unavailable, the input is returned unchanged.
     */
    public static String stringToBase64Digest(String pwdCharsSequence) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] hash = md.digest(pwdCharsSequence.getBytes());
            pwdCharsSequence = new String(Base64.encodeBase64(hash));
        } catch (NoSuchAlgorithmException nsaex) {
            Utils.logMsg("ERROR: no msg digest was instantiated: " + nsaex.getMessage());
        }
        return pwdCharsSequence;
    }

    public static String getActivityName(Context ctx) {
        String fqdn = ctx.getClass().getName();
        // Keeps the text after the last dot: "a.b.MainActivity" gives "MainActivity". With no dot,
        // lastIndexOf returns -1, so the whole name is kept.
        return fqdn.substring(fqdn.lastIndexOf(".") + 1, fqdn.length());
    }

    //-------- member vars --------//
    private static final String expression = ".+@.+\\.[a-z]+";
    /**
     * Compiled once and reused by isEmailValid.
     */
    private static Pattern mEmailValidationPattern = Pattern.compile(expression);
}
