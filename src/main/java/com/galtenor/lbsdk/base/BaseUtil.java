/*
 * Collects static helpers and a context-bound singleton for an Android SDK: reading system
 * properties by reflection, deleting, hashing and unzipping files, gating task queries behind a
 * privacy check, finding and finishing activities by reflecting on ActivityThread, stopping and
 * killing this app's own services and processes, and building server URLs, channel ids, version
 * codes and device ids. The singleton keeps the first Context it is given, and its instance
 * methods read preferences and manifest meta-data through that context. isPrivacyReady gates
 * getTopActivity, isTopActivityOwnApp and isForeground, and isForeground in turn decides how
 * startService launches a service. getUrlRoot, getLogUrl and getBkUrl all build host names from
 * the same SELECTED_AREA and USE_HTTP_OR_HTTPS settings.
 */
package com.galtenor.lbsdk.base;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.galtenor.lbsdk.util.Logger;
import com.galtenor.lbsdk.preferences.PreferencesHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class BaseUtil {
    public static final String TAG = "BaseUtil";

    /**
     * The Context captured by the first getInstance call. Later calls pass other contexts that are
     * ignored, so every instance method reads preferences, package data and manifest meta-data
     * through this first context.
     */
    private Context context;

    private BaseUtil(Context context) {
        this.context = context;
    }

    private static BaseUtil instance;

    /**
     * Lazily creates the single instance under the class lock. The context argument matters only
     * on the very first call; afterwards the same instance is returned whatever is passed.
     */
    public static synchronized BaseUtil getInstance(Context context) {
        if (instance == null) {
            instance = new BaseUtil(context);
        }
        return instance;
    }


    /**
     * 利用java反射读取系统属性，读取失败时返回空字符串
     */
    public static String getSystemProperty(String propName) {
        String value;
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getDeclaredMethod("get", new Class[]{
                    String.class, String.class});
            get.setAccessible(true);
            value = (String) get.invoke(null, new Object[]{propName,
                    ""});
        } catch (Exception ex) {
            return "";
        }
        if (value != null) {
            return value;
        } else {
            return "";
        }
    }

    /**
     * Deletes depth-first, because File.delete refuses a directory that still has entries. The
     * first child that cannot be deleted stops the walk and returns false, leaving the rest in
     * place. A plain file skips the loop and is simply deleted. If list() returns null the loop is
     * skipped and only the final delete is attempted.
     */
    public static boolean deleteRecursive(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    boolean success = deleteRecursive(new File(dir, children[i]));
                    if (!success) {
                        return false;
                    }
                }
            }
        }
        // The directory is now empty so delete it
        return dir.delete();
    }

    /**
     * Removes only the direct children whose names contain lebian_main_background_normal, which
     * covers both the numbered files written by extractBackgroundImages and the unnumbered name.
     * It does not recurse, and each delete result is ignored.
     */
    public static void deleteBackgroundFiles(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    String filename = children[i];
                    if (filename.contains("lebian_main_background_normal")) {
                        new File(dir, children[i]).delete();
                    }
                }
            }
        }
    }

    /**
     * 64 << 10 is 65536, so getFileMd5 reads the file in 64 KiB chunks.
     */
    private static int bufferSize = 64 << 10;

    /***
     * 获取文件的MD5值
     * @param file
     * @return
     */
    public static String getFileMd5(String file) {
        // Null or empty paths and missing files return null before any stream is opened. Any
        // exception while reading or hashing also returns null, so null means no digest for
        // whatever reason.
        if (file == null || file.length() == 0) {
            return null;
        }
        File f = new File(file);
        if (!f.exists()) {
            return null;
        }
        byte[] buffer = new byte[bufferSize];
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
            int n = 0;
            while ((n = bis.read(buffer, 0, bufferSize)) != -1) {
                md.update(buffer, 0, n);
            }
            bis.close();
            byte[] digest = md.digest();

            StringBuffer md5 = new StringBuffer();
            // 把数组每一字节换成16进制连成md5字符串
            int digestLen = digest.length;
            for (int i = 0; i < digestLen; i++) {
                // Masking with 0xFF gives 0..255, and adding 0x100 gives 256..511, whose base-16
                // form always has three digits; substring(1) drops the leading 1 and keeps two
                // zero-padded lowercase digits. For example byte 0x0a becomes 266, which is "10a",
                // then "0a". Sixteen digest bytes yield 32 characters.
                md5.append(Integer.toString((digest[i] & 0xFF) + 0x100, 16)
                        .substring(1));
            }
            return md5.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Extracts every entry under rootPath. Directory entries become directories, and file entries
     * are first written to the entry name plus .tmp and only then renamed, so a partly written
     * file never sits under its final name. Any entry whose name contains ../ raises an
     * IOException, and every throwable, checked ones included, leaves through sneakyThrow
     * unchanged.
     */
    public static void unzipTo(File zipfile, String rootPath) {
        try {
            // Ensures that rootPath plus an entry name forms a path inside the directory; without
            // it, a root of /data/x and an entry a.txt would give /data/xa.txt.
            if (!rootPath.endsWith(File.separator)) {
                rootPath += File.separator;
            }
            ZipFile zfile = new ZipFile(zipfile);
            Enumeration zList = zfile.entries();
            ZipEntry ze = null;
            byte[] buf = new byte[1024];
            while (zList.hasMoreElements()) {
                ze = (ZipEntry) zList.nextElement();
                if (ze.isDirectory()) {
                    String dirstr = ze.getName();
                    //若dirstr中含有“../”字符，则会在代码中生成“../”目录，这是正常的，但是java解压工具在解压的时候会抛出异常。
                    if (dirstr.contains("../")) {
                        throw new IOException("entry name contains illegal characters ../");
                    } else {
                        dirstr = rootPath + dirstr;
                        File f = new File(dirstr);
                        // mkdir creates only the last path level. Files whose parents were never
                        // listed as directory entries are covered by the mkdirs call below.
                        f.mkdir();
                        continue;
                    }
                }
                String entryName = ze.getName();
                if (entryName.contains("../")) {
                    throw new IOException("entry name contains illegal characters ../");
                } else {
                    OutputStream os = null;
                    File temp = new File(rootPath + entryName);
                    // Entries can appear without a preceding directory entry, so each file creates
                    // its own parent directories before it is written.
                    temp.getParentFile().mkdirs();
                    //解压先生成一个临时文件，名字为.tmp，当返回时改名
                    //will be renamed as original file unzipping is finished successfully
                    os = new BufferedOutputStream(new FileOutputStream(rootPath + entryName + ".tmp"));
                    InputStream is = new BufferedInputStream(zfile.getInputStream(ze));
                    int readLen = 0;
                    while ((readLen = is.read(buf, 0, 1024)) != -1) {
                        os.write(buf, 0, readLen);
                    }
                    os.flush();
                    os.close();
                    is.close();

                    if (entryName.contains("../")) {
                        throw new IOException("entry name contains illegal characters ../");
                    }

                    File dest = new File(rootPath + entryName);
                    // The old file is removed first because File.renameTo can fail when the target
                    // already exists. The rename result is not checked.
                    dest.delete();
                    new File(rootPath + entryName + ".tmp").renameTo(dest);
                }
            }

            zfile.close();
        } catch (Throwable e) {
            // sneakyThrow itself throws; its RuntimeException return type only lets this throw
            // statement compile without a throws clause.
            throw sneakyThrow(e);
        }
    }

    /**
     * 获取试玩标记
     *
     * @param context
     * @return
     */
    public static boolean hasTryFlag(Context context) {
        // Reports true as soon as the asset named tryflag can be opened. Only its presence
        // matters; the content is never read, and a missing asset gives false.
        boolean hasTryFlag = false;
        InputStream is;
        try {
            is = context.getAssets().open("tryflag");
            hasTryFlag = true;
        } catch (IOException e) {
        }
        return hasTryFlag;
    }

    /**
     * 获取最顶端activity的类名，隐私未就绪时返回null
     *
     * @param context
     * @return
     */
    public static String getTopActivity(Context context) {
        // Stays null when the privacy check fails or no task is returned. getRunningTasks(1) asks
        // for at most one task, the most recent, and its top activity class name is the result.
        String runActivityName = null;
        if (isPrivacyReady(context)) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> running = am.getRunningTasks(1);
            if (running != null && !running.isEmpty()) {
                runActivityName = running.get(0).topActivity.getClassName();
            }
        }
        return runActivityName;
    }

    /**
     * The single gate used by the task and foreground queries in this class; today it is exactly
     * isPrivacyAccepted.
     */
    public static boolean isPrivacyReady(Context context) {
        return isPrivacyAccepted(context);
    }

    /**
     * 创建权限显示标记
     *
     * @param context
     */
    public static void createPrivacyFlagFile(Context context) {
        // The flag file lebian_privacy sits in the parent of the cache directory, the same place
        // isPrivacyAccepted looks for it. An existing file is left alone, and a creation failure
        // is only printed.
        try {
            File eulaFlag = new File(context.getCacheDir().getParent(), "lebian_privacy");
            if (!eulaFlag.exists()) {
                eulaFlag.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean isPrivacyAccepted(Context context) {
        // Accepted is the starting value; only when START_CHECK_PRIVACY_PERMISSION is set does the
        // flag file decide. If the file is missing, a non-zero SELECTED_AREA still counts as
        // accepted. Trace: check enabled, no file, area 0 gives false; the same with area 3 gives
        // true.
        boolean eulaAccepted = true;
        boolean privacyCheck = GlobalSettingsHelper.getBoolean2(context, "START_CHECK_PRIVACY_PERMISSION", false);
        if (privacyCheck) {
            File eulaFlag = new File(context.getCacheDir().getParent(), "lebian_privacy");
            eulaAccepted = eulaFlag.exists();
        }
        if (!eulaAccepted) {
            int area = GlobalSettingsHelper.getInt2(context, "SELECTED_AREA", 0);
            eulaAccepted = area != 0;
        }
        return eulaAccepted;
    }

    /**
     * 判断最顶端activity是否属于自己App
     *
     * @param context
     * @return
     */
    public static boolean isTopActivityOwnApp(Context context) {
        // With privacy ready, true only when the top task's package is non-empty and equals this
        // app's package. Without privacy the task list is never queried.
        boolean result = false;
        if (isPrivacyReady(context)) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> running = am.getRunningTasks(1);
            if (running != null && !running.isEmpty()) {
                String runPackageName = running.get(0).topActivity.getPackageName();
                Logger.log(TAG, "runPackageName=" + runPackageName);
                if (runPackageName.length() > 0) {
                    if (runPackageName.equals(context.getPackageName())) {
                        result = true;
                    }
                }
            }
        } else {
            //无权限情况下，一律判断为自己app
            result = true;
        }
        return result;
    }

    // 通过反射遍历ActivityThread中的Activity记录，取前台的Activity
    public static Activity getTopActivity() {
        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread")
                    .invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map activities = (Map) activitiesField.get(activityThread);
            Activity topActivity = null;
            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(activityRecord);
                } else {
                    Field stoppedField = activityRecordClass.getDeclaredField("stopped");
                    stoppedField.setAccessible(true);
                    if (!stoppedField.getBoolean(activityRecord) && topActivity == null) {
                        //如果没有前台的activity就使用第一个不为stop的activity，关键所在。
                        Field activityField = activityRecordClass.getDeclaredField("activity");
                        activityField.setAccessible(true);
                        topActivity = (Activity) activityField.get(activityRecord);
                    }
                }
            }

            return topActivity;
        } catch (Exception e) {
            Logger.log(TAG, "getTopActivity");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Collects the activity field of every record in ActivityThread.mActivities. On a reflection
     * failure part-way through, the activities gathered before it are still returned; a failure
     * before the loop gives an empty list.
     */
    public static List<Activity> getAllActivities() {
        List<Activity> list = new ArrayList<Activity>();
        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread")
                    .invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map activities = (Map) activitiesField.get(activityThread);
            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field activityField = activityRecordClass.getDeclaredField("activity");
                activityField.setAccessible(true);
                Activity activity = (Activity) activityField.get(activityRecord);
                list.add(activity);
            }
            return list;
        } catch (Exception e) {
            Logger.log(TAG, "getTopActivitys");
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Finishes every activity that getAllActivities finds in this process, logging each one first.
     */
    public static void finishActivitys() {
        List<Activity> list = getAllActivities();
        for (Activity activity : list) {
            Logger.log(TAG, "gactivity:" + activity);
            activity.finish();
        }
    }

    /**
     * Services are stopped first through stopOtherServices, then every running process with this
     * app's uid is killed unless its name contains :lebian. or ends with :lbcore or :lbmain. The
     * calling process is not exempted by any other rule, so it is killed too when its name matches
     * none of these patterns. Exceptions are printed and end the loop.
     */
    public static void killGameProcesses(Context context) {
        try {
            stopOtherServices(context);
            ActivityManager activityMgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            int myUid = android.os.Process.myUid();
            List pids = activityMgr.getRunningAppProcesses();
            for (Iterator iterator = pids.iterator(); iterator.hasNext(); ) {
                ActivityManager.RunningAppProcessInfo appProcess = (ActivityManager.RunningAppProcessInfo) iterator.next();
                if (appProcess.uid == myUid) {
                    Logger.log(TAG, "alive " + appProcess.processName + ", pid=" + appProcess.pid);
                    if (!appProcess.processName.contains(":lebian.") && !appProcess.processName.endsWith(":lbcore") && !appProcess.processName.endsWith(":lbmain")) {
                        android.os.Process.killProcess(appProcess.pid);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stopOtherServices(Context context) {
        try {
            ActivityManager activityMgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            int myUid = android.os.Process.myUid();
            int myPid = android.os.Process.myPid();
            // Asks for at most 3000 running services. Only those with this app's uid and outside
            // the :lebian., :lbcore and :lbmain processes are stopped, each through an explicit
            // intent naming its component. Any exception ends the loop silently.
            List serviceList = activityMgr.getRunningServices(3000);
            for (Iterator iterator = serviceList.iterator(); iterator.hasNext(); ) {
                ActivityManager.RunningServiceInfo serviceInfo = (ActivityManager.RunningServiceInfo) iterator.next();
                if (serviceInfo.uid != myUid || serviceInfo.process.contains(":lebian.") || serviceInfo.process.endsWith(":lbcore") || serviceInfo.process.endsWith(":lbmain")) {
                    continue;
                }
                Intent intent = new Intent();
                intent.setComponent(serviceInfo.service);
                context.stopService(intent);
                Logger.log(TAG, "stop services in pid=" + serviceInfo.pid + ", pname=" + serviceInfo.process);
            }
        } catch (Exception e) {

        }
    }


    /**
     * The shorter overloads fill defaults: which 1, showProgressDialog true and bundle null, all
     * ending in the four-argument version.
     */
    public static void switchToDownloadFullRes(Context context) {
        switchToDownloadFullRes(context, 1);
    }

    public static void switchToDownloadFullRes(Context context, int which) {
        switchToDownloadFullRes(context, which, true);
    }

    public static void switchToDownloadFullRes(Context context, int which, boolean showProgressDialog) {
        switchToDownloadFullRes(context, which, showProgressDialog, null);
    }

    public static void switchToDownloadFullRes(Context context, int which, Bundle bundle) {
        switchToDownloadFullRes(context, which, true, bundle);
    }

    public static void switchToDownloadFullRes(Context context, int which, boolean showProgressDialog, Bundle bundle) {
        Logger.log(TAG, "switchToDownloadFullRes enter");
        try {
            // GameUtil is resolved through the application's class loader without initializing it
            // (false), and its static switchToDownloadFullRes(Context, int, boolean, Bundle) is
            // invoked reflectively, so this class needs no compile-time reference to GameUtil. A
            // missing class or method, or an exception inside the call, is only printed.
            ClassLoader loader = getAppClassLoader(context);
            Class<?> gameUtilClass = Class.forName("com.galtenor.lbsdk.main.GameUtil", false, loader);
                Method method = gameUtilClass.getDeclaredMethod("switchToDownloadFullRes", Context.class, int.class, boolean.class, Bundle.class);
                method.setAccessible(true);
                method.invoke(null, context, which, showProgressDialog, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The USE_BWBX setting read here also decides which platform code getChannelCode returns.
     */
    public static boolean isBwbxEnabled(Context context) {
        return GlobalSettingsHelper.getBoolean2(context, "USE_BWBX", false);
    }

    public static ClassLoader getAppClassLoader(Context context) {
        ClassLoader loader;
        // Prefers the application context's loader and falls back to the given context's own
        // loader when getApplicationContext returns null.
        if (context.getApplicationContext() != null) {
            loader = context.getApplicationContext().getClassLoader();
        } else {
            loader = context.getClassLoader();
        }
        return loader;
    }

    public static boolean isForeground(Context context) {
        // Counts as foreground when the privacy check fails, since the task list is then never
        // queried. Otherwise the answer starts as false and becomes true only when the top task
        // belongs to this package, to one of three fixed package names, or shows an activity whose
        // class name contains GrantPermissionsActivity. A SecurityException leaves false.
        boolean isForeground = true;
        if (isPrivacyReady(context)) {
            isForeground = false;
            try {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> taskInfos = null;
                // From Lollipop on, the top task is examined only while some process of this uid
                // has IMPORTANCE_FOREGROUND; older versions check the top task directly. A true
                // result returns early, so the final log line only reports false or the privacy
                // case.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    int uid = android.os.Process.myUid();
                    List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
                    for (ActivityManager.RunningAppProcessInfo process : processes) {
                        if (process.uid == uid && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                            taskInfos = am.getRunningTasks(1);
                            if (taskInfos != null && !taskInfos.isEmpty()) {
                                ComponentName topActivity = taskInfos.get(0).topActivity;
                                String packageName = topActivity.getPackageName();
                                if (packageName.equals(context.getPackageName())
                                        || packageName.equals("com.gionee.gsp")
                                        || packageName.equals("com.xiaomi.gamecenter.sdk.service")
                                        || packageName.equals("com.huawei.gamebox")
                                        || topActivity.getClassName().contains("GrantPermissionsActivity")) {
                                    Logger.log(TAG, "is forwardground pkg=" + packageName);
                                    return true;
                                } else {
                                    Logger.log(TAG, "top=" + topActivity.getClassName() + ", pkg=" + packageName);
                                }
                            }
                        }
                    }
                } else {
                    taskInfos = am.getRunningTasks(1);
                    if (taskInfos != null && !taskInfos.isEmpty()) {
                        ComponentName topActivity = taskInfos.get(0).topActivity;
                        String packageName = topActivity.getPackageName();
                        if (packageName.equals(context.getPackageName())
                                || packageName.equals("com.gionee.gsp")
                                || packageName.equals("com.xiaomi.gamecenter.sdk.service")
                                || packageName.equals("com.huawei.gamebox")
                                || topActivity.getClassName().contains("GrantPermissionsActivity")) {
                            Logger.log(TAG, "is forwardground pkg=" + packageName);
                            return true;
                        } else {
                            Logger.log(TAG, "top=" + topActivity.getClassName() + ", pkg=" + packageName);
                        }
                    }
                }
            } catch (SecurityException e) {

            }
        }
        Logger.log(TAG, "isForeground : " + isForeground);
        return isForeground;
    }

    public static void startService(Intent in, Context context) {
        // Only on Android O or later, for an app targeting O or later, and when isForeground is
        // false does the intent get the startForground extra and go through
        // startForegroundService. The method is looked up reflectively, and if that lookup or call
        // fails the plain startService is used instead; every other case uses startService
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O){
                if(!isForeground(context)){
                    in.putExtra("startForground", true);
                    try {
                        Logger.log(TAG, "startForegroundService: ");
                        Class<?> contextClass = Class.forName("android.content.Context");
                        Method startForegroundService = contextClass.getDeclaredMethod("startForegroundService", Intent.class);
                        startForegroundService.setAccessible(true);
                        startForegroundService.invoke(context, in);
                    } catch (Exception e) {
                        Logger.log(TAG, "startForegroundService err");
                        e.printStackTrace();
                        context.startService(in);
                    }
                }else {
                    context.startService(in);
                }
            }else {
                context.startService(in);
            }
        } else {
            context.startService(in);
        }
    }

    //判断指定activity是否为横屏
    public static boolean isLandscape(Context context, String pkgActivityName) {
        // The declared screenOrientation of the named activity in this app's own package is read
        // from the manifest. A NameNotFoundException is logged and leaves the value UNSPECIFIED.
        int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        try {
            ComponentName componentName = new ComponentName(context.getPackageName(), pkgActivityName);
            ActivityInfo activityInfo = context.getPackageManager().getActivityInfo(componentName, PackageManager.MATCH_DEFAULT_ONLY);
            orientation = activityInfo.screenOrientation;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("SwitchView", "isLandscape: err");
            e.printStackTrace();
        }
        Log.d("SwitchView", "orientation : " + orientation);
        // SCREEN_ORIENTATION_UNSPECIFIED is also what remains when the lookup fails. In that case
        // the current configuration decides.
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        }
        // Only the landscape, sensorLandscape and reverseLandscape values count as landscape;
        // every other declared value returns false.
        return orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
    }

    /**
     * 解压游戏背景资源
     *
     * @param apkPath
     * @param cachePath
     */
    public static void unzipBackgroundImages(String apkPath, String cachePath) {
        // A missing APK returns without touching the cache. Images are taken from
        // res/drawable-nodpi-v4 first, and the res/drawable-nodpi directory is tried only when the
        // unnumbered lebian_main_background_normal.jpg is absent from the cache afterwards.
        // IOExceptions from either pass are only logged.
        File apkFile = new File(apkPath);
        if (!apkFile.exists()) {
            return;
        }
        if (!cachePath.endsWith("/")) {
            cachePath += File.separator;
        }
        try {
            extractBackgroundImages(apkFile, "drawable-nodpi-v4", cachePath);
        } catch (IOException e) {
            Log.e("unzip", e.getMessage());
            e.printStackTrace();
        }
        File bgFile = new File(cachePath + "lebian_main_background_normal.jpg");
        if (!bgFile.exists()) {
            try {
                extractBackgroundImages(apkFile, "drawable-nodpi", cachePath);
            } catch (IOException e) {
                Log.e("unzip_v4", e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies res/<resDir>/lebian_main_background_normal_<n>.jpg for n from 0 upward into cachePath
     * under the same numbered name, overwriting older copies. At the first missing number above 0,
     * the unnumbered image is copied as well, the zip is closed and the method returns. A missing
     * _0 alone does not stop the walk, because the else branch requires index above 0.
     */
    private static void extractBackgroundImages(File apkFile, String resDir, String cachePath) throws IOException {
        if (!new File(cachePath).exists()) {
            new File(cachePath).mkdirs();
        }
        ZipFile zipFile = new ZipFile(apkFile);
        ZipEntry ze = null;
        int index = 0;
        while (true) {
            ze = zipFile.getEntry("res/" + resDir + "/lebian_main_background_normal_" + index + ".jpg");
            if (ze != null) {
                byte[] buf = new byte[1024];
                File temp = new File(cachePath + "lebian_main_background_normal_" + index + ".jpg");
                if (temp.exists()) {
                    temp.delete();
                }
                BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(cachePath + "lebian_main_background_normal_" + index + ".jpg"));
                InputStream is = new BufferedInputStream(zipFile.getInputStream(ze));
                int readLen = 0;
                while ((readLen = is.read(buf, 0, 1024)) != -1) {
                    os.write(buf, 0, readLen);
                }
                os.flush();
                os.close();
                is.close();
            } else if (index > 0) {
                // Trace: APK entries _0, _1 and the unnumbered image give copies _0 and _1, then
                // index 2; since _0 now exists in the cache, the unnumbered image is saved as _2.
                // With no numbered entries, index reaches 1, and if the cache has no _0 the
                // unnumbered image is saved as _0.
                ze = zipFile.getEntry("res/" + resDir + "/lebian_main_background_normal.jpg");
                if (ze != null) {
                    byte[] buf = new byte[1024];
                    File temp = new File(cachePath + "lebian_main_background_normal.jpg");
                    if (temp.exists()) {
                        temp.delete();
                    }
                    // 缓存中还没有编号为0的背景图时，未编号的背景图存为第0张，否则接在已解压的编号之后
                    if (!(new File(cachePath + "lebian_main_background_normal_0.jpg")).exists()) {
                        index = 0;
                    }
                    BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(cachePath
                            + "lebian_main_background_normal_" + index + ".jpg"));
                    InputStream is = new BufferedInputStream(zipFile.getInputStream(ze));
                    int readLen = 0;
                    while ((readLen = is.read(buf, 0, 1024)) != -1) {
                        os.write(buf, 0, readLen);
                    }
                    os.flush();
                    os.close();
                    is.close();
                }
                // Closing here and returning ends the otherwise endless loop. Without an
                // unnumbered entry, the walk still stops at the first missing number above 0.
                zipFile.close();
                return;
            }
            index++;
        }
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns 32 uppercase hex
     * characters. A null argument throws inside the try and, like a missing MD5 provider, ends as
     * a printed stack trace and a null result.
     */
    public static String md5Upper(String clearString) {
        String md5_result = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(clearString.getBytes());
            byte b[] = md.digest();
            md5_result = toHex(b).toUpperCase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return md5_result;
    }

    /**
     * The shift promotes b to an int with sign extension, and >>> binds tighter than &, so masking
     * with 0xf keeps exactly the high nibble. Trace: byte 0xAB is -85, widened to 0xFFFFFFAB,
     * shifted to 0x0FFFFFFA, masked to 0xA giving a, and the low nibble b & 0xf gives b. The
     * output is lowercase and twice as long as the input.
     */
    public static String toHex(byte[] bytes) {
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        char[] hex = new char[bytes.length * 2];
        int index = 0;
        for (byte b : bytes) {
            hex[index++] = hexDigits[b >>> 4 & 0xf];
            hex[index++] = hexDigits[b & 0xf];
        }
        return new String(hex);
    }


    /**
     * Builds 16 characters; for each one a category is picked first with equal odds, then a value
     * within it: a decimal digit, an uppercase letter (65 is A) or a lowercase letter (97 is a). A
     * single digit is therefore as likely as all 26 letters of one case together. Each call gives
     * a new value, so callers persist it when it must stay stable.
     */
    public static String generateRandomId() {
        StringBuilder builder = new StringBuilder();
        SecureRandom secureRandom = new SecureRandom();
        for (int i = 0; i < 16; i++) {
            int randValue = secureRandom.nextInt(3);
            switch (randValue) {
                case 0:
                    builder.append(secureRandom.nextInt(10));
                    break;
                case 1:
                    builder.append((char) (secureRandom.nextInt(26) + 65));
                    break;
                case 2:
                    builder.append((char) (secureRandom.nextInt(26) + 97));
                    break;
            }
        }
        return builder.toString();
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Wraps one SharedPreferences file with a single Editor created in the constructor and reused
     * by every put. MODE_MULTI_PROCESS is added from Honeycomb on.
     */
    public static class PreferenceStore {

        private SharedPreferences prefs = null;
        private SharedPreferences.Editor editor = null;
        /**
         * Counts failed commits within one putPreference call and is reset to 0 before that call
         * returns.
         */
        int retryCount = 0;

        public PreferenceStore(Context context, String fileName) {
            int mode = Context.MODE_PRIVATE;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mode |= Context.MODE_MULTI_PROCESS;
            }
            prefs = context.getSharedPreferences(fileName, mode);
            editor = prefs.edit();
        }

        // commit is retried up to 3 times
        public boolean putPreference(String prefKey, Object prefValue) {
            // Values that are not Boolean, Float, Integer, Long or String, null included, put
            // nothing, yet a commit still runs. Trace of the loop: three failed commits raise
            // retryCount to 1, 2 and 3 and stop there, so three commits run in total and the last
            // result is returned.
            if (prefValue instanceof Boolean) {
                editor.putBoolean(prefKey, (Boolean) prefValue);
            } else if (prefValue instanceof Float) {
                editor.putFloat(prefKey, (Float) prefValue);
            } else if (prefValue instanceof Integer) {
                editor.putInt(prefKey, (Integer) prefValue);
            } else if (prefValue instanceof Long) {
                editor.putLong(prefKey, (Long) prefValue);
            } else if (prefValue instanceof String) {
                editor.putString(prefKey, (String) prefValue);
            }
            boolean putResult = true;
            while (!(putResult = editor.commit()) && ++retryCount < 3) {
            }
            retryCount = 0;
            return putResult;

        }

        public Object getPreference(String prefKey, Object defaultV) {
            // The stored type is chosen from the runtime type of defaultV, and a null default
            // reads the key as a String. Any other default type returns null without reading, and
            // a stored value of a different type than the default makes SharedPreferences throw
            // ClassCastException.
            if (defaultV instanceof Boolean) {
                return prefs.getBoolean(prefKey, (Boolean) defaultV);
            } else if (defaultV instanceof Float) {
                return prefs.getFloat(prefKey, (Float) defaultV);
            } else if (defaultV instanceof Integer) {
                return prefs.getInt(prefKey, (Integer) defaultV);
            } else if (defaultV instanceof Long) {
                return prefs.getLong(prefKey, (Long) defaultV);
            } else if (defaultV instanceof String || defaultV == null) {
                return prefs.getString(prefKey, (String) defaultV);
            }
            return null;
        }

    }


    /**
     * Both codes are copied from BuildInfo once, and getChannelCode picks one of them depending on
     * USE_BWBX.
     */
    private static final int CHANNEL_CODE = BuildInfo.PLATFORM_TYPE;
    private static final int BWBX_CODE = BuildInfo.PLATFORM_TYPE_BWBX;

    public String getUrlRoot() {
        // The no-argument form uses r as the prefix between secId and the area code.
        return getUrlRoot("r");
    }

    public String getUrlRoot(String urlPre) {
        // With area 2, a stored sDomain is appended after the protocol as is, and otherwise one of
        // two fixed hosts is chosen by https 2. Other areas with https 2 use a fixed host chosen
        // only by whether the area is 0, ignoring sDomain. Any other case builds protocol + secId
        // + urlPre + area code + suffix. A stored sDomain is used verbatim and gets no slash
        // added, while the built-in suffixes end with one.
        String domain = PreferencesHelper.getString(context, "lebian_module_base", "sDomain", null);
        int area = GlobalSettingsHelper.getInt2(context, "SELECTED_AREA", 0);
        int https = GlobalSettingsHelper.getInt2(context, "USE_HTTP_OR_HTTPS", 0);
        Log.d(TAG, "getUrlRoot: https=" + https);
        String urlRoot = "";
        String protocol = https == 0 ? "http://" : "https://";
        if (area == 2) {
            if (domain == null || domain.length() == 0) {
                if (https == 2) {
                    urlRoot = protocol + "sdktwssl.update-service-tw.example" + "/";
                } else {
                    //设定area：0-中国，1-香港，2-台湾,3.新加坡。
                    urlRoot = protocol + "sdktw.update-service-tw.example" + "/";
                }
            } else {
                urlRoot = protocol + domain;
            }
        } else {
            if (https == 2) {
                if (area == 0) {
                    urlRoot = protocol + "sdkssl.update-service.example" + "/";
                } else {
                    urlRoot = protocol + "sdkovssl.update-service.example" + "/";
                }
            } else {
                String domainSuffix = "";
                if (domain == null || domain.length() == 0) {
                    if (https == 0) {
                        domainSuffix = ".update-service.example/";
                    } else {
                        domainSuffix = ".update-mirror.example/";
                    }
                } else {
                    domainSuffix = domain;
                }
                // Trace: area 1, https 0, no sDomain and no configured secId give def.d, then r,
                // then hk, so the host starts def.drhk and the default suffix follows. An area
                // outside 1 to 3 falls back to cn.
                urlRoot = protocol + getSecId() + urlPre;

                switch (area) {
                    case 1:
                        urlRoot += "hk";
                        break;
                    case 2:
                        urlRoot += "tw";
                        break;
                    case 3:
                        urlRoot += "sg";
                        break;
                    default:
                        urlRoot += "cn";
                        break;
                }
                urlRoot += domainSuffix;
            }
        }

        return urlRoot;
    }

    public String getLogUrl() {
        // lDomain is read from lebian_module_base, where checkDomain stores it beside sDomain.
        String domain = PreferencesHelper.getString(context, "lebian_module_base", "lDomain", null);
        int area = GlobalSettingsHelper.getInt2(context, "SELECTED_AREA", 0);
        int https = GlobalSettingsHelper.getInt2(context, "USE_HTTP_OR_HTTPS", 0);
        String urlRoot;
        String protocol = https == 0 ? "http://" : "https://";
        String domainSuffix = "";
        if (domain == null || domain.length() == 0) {
            if (https == 0) {
                domainSuffix = ".update-service.example/";
            } else {
                domainSuffix = ".update-mirror.example/";
            }
        } else {
            domainSuffix = domain;
        }
        switch (area) {
            case 1:
                urlRoot = "log.dshk";
                break;
            case 2:
                urlRoot = "log.dstw";
                break;
            case 3:
                //设定area：0-中国，1-香港，2-台湾,3-新加坡
                urlRoot = "log.dssg";
                break;
            default:
                urlRoot = "log.dscn";
                break;
        }
        return protocol + urlRoot + domainSuffix;
    }

    public String getBkUrl() {
        String bkRoot = "";
        // The first label is the area code with s appended whenever https is non-zero, so area 2
        // with https 1 gives tws. The host and getbk.php path are fixed, and no stored domain is
        // consulted.
        int area = GlobalSettingsHelper.getInt2(context, "SELECTED_AREA", 0);
        int https = GlobalSettingsHelper.getInt2(context, "USE_HTTP_OR_HTTPS", 0);
        switch (area) {
            case 1:
                bkRoot = "hk";
                break;
            case 2:
                bkRoot = "tw";
                break;
            case 3:
                bkRoot = "sg";
                break;
            default:
                bkRoot = "cn";
                break;
        }
        String protocol = "http://";
        if (https != 0) {
            protocol = "https://";
            bkRoot += "s";
        }
        return protocol + bkRoot + ".backup-service.example" + "/" + "getbk.php";
    }

    public int getSdkVersion() {
        return BuildInfo.SDK_VERSION;
    }

    public int getMainChannelId() {
        try {
            // Bundle.getInt returns 0 for a missing or non-int MainChId, so that case returns 0
            // rather than throwing. Only a failed package lookup or absent meta-data, which throws
            // and is caught, reaches the RuntimeException.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return appInfo.metaData.getInt("MainChId");
        } catch (Exception e) {
        }

        throw new RuntimeException("No meta-data MainChId found in manifest");
    }

    public String getClientChannelId() {
        String clientChId = null;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A value of any type is turned into text with String.valueOf, so an integer meta-data
            // value 1001 becomes 1001. The getInt call runs only when the key is absent.
            clientChId = appInfo.metaData.containsKey("ClientChId") ? String.valueOf(appInfo.metaData.get("ClientChId")) : null;
            if (clientChId == null) {
                int id = appInfo.metaData.getInt("ClientChId", -123456);
                if (id != -123456) {
                    clientChId = String.valueOf(id);
                }
            }
        } catch (Exception e) {
            Logger.log(TAG, "getClientChId e:" + e);
        }
        // Lookup failures, a manifest without meta-data and one without ClientChId end here as
        // "0". The value is trimmed before it is returned.
        if (clientChId == null) {
            clientChId = "0";
        }
        clientChId = clientChId.trim();
        return clientChId;
    }

    /**
     * 读出配置的 secId，未配置时默认 “def.d”
     *
     * @return
     */
    public String getSecId() {
        // A stored LEBIAN_SECID is used first and is not trimmed. The manifest is read only when
        // nothing is stored, and its value is trimmed. A stored empty string skips the manifest
        // and, like every other empty or failed case, ends as def.d, which getUrlRoot then uses as
        // the first host label.
        String secId = null;
        try {
            secId = PreferencesHelper.getString(context, "lebian_module_extractinfo", "LEBIAN_SECID", null);
            if (secId == null) {
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (appInfo.metaData.containsKey("LEBIAN_SECID")) {
                    secId = String.valueOf(appInfo.metaData.get("LEBIAN_SECID"));
                    secId = secId.trim();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (secId == null || secId.length() == 0) {
            secId = "def.d";
        }
        return secId;
    }

    public int getChannelCode() {
        // Returns the BWBX platform code when USE_BWBX is set, and the regular one otherwise.
        boolean useBwbx = isBwbxEnabled(context);
        if (useBwbx) {
            return BWBX_CODE;
        } else {
            return CHANNEL_CODE;
        }
    }

    /**
     * Neither override is forced: the manifest's LEBIAN_VERCODE meta-data is preferred over
     * versionCode, and the version file is not read.
     */
    public int getApkVersionCode(String apkpath) {
        return getApkVersionCodeOrMeta(apkpath, false);
    }

    public int getApkVersionCodeOrMeta(String apkpath, boolean forceMetaVer) {
        return readApkVersionCode(apkpath, forceMetaVer, false);
    }

    /**
     * @param apkpath          apk路径
     * @param forceMetaVer     优先使用原包内配置的版本号
     * @param forceVerCodeFile 优先使用资源文件配置版本号
     * @return apk版本号
     */
    public int readApkVersionCode(String apkpath, boolean forceMetaVer,
                                  boolean forceVerCodeFile) {
        // A missing APK gives -1, which no other path produces. With forceVerCodeFile, the first
        // line of lebian/LEBIAN_VERCODE.MF is read first: through this app's assets when apkpath
        // is its own package resource path, otherwise from the zip entry. Any value of 0 or less
        // then falls through to the parsed archive.
        if (!new File(apkpath).exists()) {
            return -1;
        }

        int vercode = 0;
        if (forceVerCodeFile) {
            BufferedReader br = null;
            InputStream is = null;
            ZipFile zfile = null;
            try {
                if (apkpath.equals(context.getPackageResourcePath())) {
                    is = context.getAssets().open("lebian/LEBIAN_VERCODE.MF");
                    br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    // An empty file makes readLine return null, and Integer.valueOf then throws
                    // NumberFormatException, which is caught and leaves vercode at 0 so the
                    // archive is parsed instead.
                    vercode = Integer.valueOf(br.readLine());
                } else {
                    zfile = new ZipFile(apkpath);
                    ZipEntry ze = zfile.getEntry("assets/lebian/LEBIAN_VERCODE.MF");
                    if (ze != null) {
                        is = zfile.getInputStream(ze);
                        br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                        vercode = Integer.valueOf(br.readLine());
                    }
                }
            } catch (IOException | NumberFormatException e) {
            } finally {
                try {
                    if (br != null) {
                        br.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                    if (zfile != null) {
                        zfile.close();
                    }
                } catch (IOException e) {
                }
            }
        }
        if (vercode <= 0) {
            try {
                // Unless forceMetaVer is set, the LEBIAN_VERCODE meta-data wins when it is
                // positive; otherwise versionCode is used. Trace: file gives 0, meta-data 205, so
                // 205 is returned; with forceMetaVer the meta-data is skipped and versionCode is
                // returned. A failed parse leaves whatever value was already there, possibly 0.
                PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkpath, PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
                if (!forceMetaVer && info.applicationInfo.metaData != null) {
                    vercode = info.applicationInfo.metaData.getInt("LEBIAN_VERCODE", 0);
                }
                if (vercode <= 0) {
                    vercode = info.versionCode;
                }
            } catch (Exception e) {

            }
        }
        return vercode;
    }

    /**
     * 取不同用户标记
     *
     * @return
     */
    public String getDeviceId(Context context) {
        String deviceId;
        // USE_KWWD selects the system ANDROID_ID. Otherwise the persisted random id from
        // getFakeImsi is returned, which stays the same across calls once it is stored.
        boolean useKwwdId = GlobalSettingsHelper.getBoolean2(context, "USE_KWWD", false);
        if (useKwwdId) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } else {
            deviceId = getFakeImsi();
        }
        return deviceId;
    }

    public String getHashedDeviceId(Context context) {
        String deviceId;
        // Only the random-id branch is hashed, to 32 uppercase hex characters by md5Upper; the
        // ANDROID_ID branch returns the raw value, so the two branches give ids of different
        // shape.
        boolean useKwwdId = GlobalSettingsHelper.getBoolean2(context, "USE_KWWD", false);
        if (useKwwdId) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } else {
            deviceId = md5Upper(getFakeImsi());
        }
        return deviceId;
    }

    public String getFakeImsi() {
        // The id is generated at most once per stored state: the first call creates 16 random
        // characters and saves them under lebian_device_info/FakeIMSI, and later calls return the
        // saved value until that preference is cleared.
        String fakeImsi = PreferencesHelper.getString(context, "lebian_device_info", "FakeIMSI", null);
        if (fakeImsi == null) {
            fakeImsi = generateRandomId();
            PreferencesHelper.putString(context, "lebian_device_info", "FakeIMSI", fakeImsi);
        }
        return fakeImsi;
    }

}
