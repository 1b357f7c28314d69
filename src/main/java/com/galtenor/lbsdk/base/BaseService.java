/*
 * Keeps downloadable SDK modules up to date and routes startup, network-change, crash-report and
 * wakeup intents to a separate background service. onStartCommand may first put the service in the
 * foreground; onHandleIntent then runs on the IntentService worker thread, picks an SdkManager
 * from the "from" extra and calls syncUpdate. syncUpdate either copies modules from the shared
 * manager or asks the server through queryUpdateInfo, queues the packages on the shared
 * DownloadManager and blocks on that object's monitor. The DownloadCallback method onComplete
 * unpacks each package, records its version and flag, then removes the item and notifies the
 * waiting loop. On a "from" value of 1 a chain of configuration checks runs, each opening a prompt
 * activity on failure, until a preference records that all of them passed.
 */
package com.galtenor.lbsdk.base;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.galtenor.lbsdk.util.ClassLoaderFactory;
import com.galtenor.lbsdk.util.Logger;
import com.galtenor.lbsdk.preferences.PreferencesHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;

/**
 * Every field is assigned inside onHandleIntent before any helper or download callback reads it,
 * so the helpers assume a prior onHandleIntent call on the same instance.
 */
public class BaseService extends IntentService implements DownloadManager.DownloadCallback {
    /**
     * Helper instance for the application context; it supplies the URL roots, channel ids, SDK
     * version and device identifiers used in the request URLs.
     */
    private BaseUtil baseUtil;
    /**
     * Shared download singleton; its monitor is also the lock that syncUpdate waits on and that
     * onComplete notifies, so both sides must synchronize on this same object.
     */
    private DownloadManager downloader;
    /**
     * Either the shared SdkManager or a fresh one when "from" is 4; onComplete writes module
     * versions into whichever instance the current intent selected.
     */
    private SdkManager sdkManager;
    /**
     * Set from the "startForground" extra in onStartCommand; only that method reads it.
     */
    private boolean startForeground;

    public BaseService() {
        super("BaseService");
    }

    /**
     * Everything goes through reflection, so on a platform without
     * android.app.NotificationChannel, Class.forName throws and the catch only logs; the service
     * then stays in the background. The channel id "id" created here must match the id given to
     * the Notification.Builder constructor below, otherwise the notification would have no
     * channel. The application's own launcher icon is used as the small icon, and 97 is the fixed
     * notification id passed to startForeground, which Android requires to be non-zero.
     */
    private void startForegroundNotification() {
        try {
            Class<?> notificationChannelClz = Class.forName("android.app.NotificationChannel");
            Constructor<?> notificationChannelConstructor = notificationChannelClz.getDeclaredConstructor(new Class[]{String.class, CharSequence.class, int.class});
            Object notificationChannel = notificationChannelConstructor.newInstance("id", "notification", NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Method createNotificationChannelMethod = manager.getClass().getDeclaredMethod("createNotificationChannel", notificationChannelClz);
            createNotificationChannelMethod.setAccessible(true);
            createNotificationChannelMethod.invoke(manager, notificationChannel);

            Class<?> notificationBuilderClz = Class.forName("android.app.Notification$Builder");
            Constructor<?> notificationBuilderConstructor = notificationBuilderClz.getDeclaredConstructor(new Class[]{Context.class, String.class});
            Object builderObj = notificationBuilderConstructor.newInstance(this, "id");

            Method setSmallIconMethod = notificationBuilderClz.getDeclaredMethod("setSmallIcon", int.class);
            setSmallIconMethod.setAccessible(true);
            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), 0);
            setSmallIconMethod.invoke(builderObj, applicationInfo.icon);

            Method buildMethod = notificationBuilderClz.getDeclaredMethod("build");
            buildMethod.setAccessible(true);
            Notification notification = (Notification) buildMethod.invoke(builderObj);
            startForeground(97, notification);
        } catch (Exception e) {
            Logger.log("BaseService", "startForeground err: " + e);
        }
    }

    /**
     * Compares the saved area setting against the range of the main channel id and reports a
     * mismatch through the prompt activity. Example: channel 500000 with saved area 1 fails with
     * the AREA_CN text; channel 900000 with area 0 fails with the OVS/TW text; channel exactly
     * 800000 matches neither branch and always passes.
     */
    private boolean checkArea(Context context) {
        boolean value = true;
        int savedArea = GlobalSettingsHelper.getInt2(context, "SELECTED_AREA", 0);
        int mainChId = BaseUtil.getInstance(context).getMainChannelId();
        // The prompt intent is prepared up front but only started when one of the two mismatch
        // branches fires.
        Intent intent = new Intent("com.galtenor.open.action.startPromptActivity");
        intent.setPackage(getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("dialogtype", 6);
        intent.putExtra("mergeErrType", 4);
        intent.putExtra("MainChId", mainChId);
        if (mainChId < 800000 && (savedArea == 1 || savedArea == 2)) {
            value = false;
            intent.putExtra("errContent", "LBConfig.AREA_CN");
            startActivity(intent);
        } else if (mainChId > 800000 && savedArea == 0) {
            value = false;
            intent.putExtra("errContent", "LBConfig.AREA_OVS or LBConfig.AREA_TW");
            startActivity(intent);
        }
        return value;
    }

    /**
     * A null secId or the literal "def.d" is treated as not configured and opens prompt type 13.
     */
    private boolean checkSecId() {
        boolean value = true;
        String secId = baseUtil.getSecId();
        if (secId == null || secId.equals("def.d")) {
            Intent intent = new Intent("com.galtenor.open.action.startPromptActivity");
            intent.setPackage(getPackageName());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("dialogtype", 13);
            intent.putExtra("errMsg", "LEBIAN_SECID");
            startActivity(intent);
            value = false;
        }
        return value;
    }

    /**
     * Scans the app's declared content providers for one whose class lies under the SDK package
     * (excluding the two listed sub-packages) but whose authority is not prefixed with this
     * package name plus ":" and still contains ":com" after its first character. Example: package
     * "my.app" with authority "other.app:com.x.P" reports "other.app". If the package info cannot
     * be read, nothing is reported and the check passes.
     */
    private boolean checkAuthorities() {
        boolean value = true;
        StringBuilder sb = new StringBuilder();
        String packageName = getPackageName();
        PackageManager pm = getPackageManager();
        if (pm != null) {
            PackageInfo packageInfo = null;
            try {
                packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_PROVIDERS);
            } catch (Exception excep) {
                Logger.log("BaseService", "checkAuthorities");
                excep.printStackTrace();
            }
            ProviderInfo[] providers;
            if (packageInfo != null
                    && (providers = packageInfo.providers) != null) {
                for (ProviderInfo provider : providers) {
                    if (provider.name != null
                            && provider.name.startsWith("com.galtenor")
                            && !provider.name.startsWith("com.galtenor.demohu")
                            && !provider.name.startsWith("com.galtenor.yungame") &&
                            provider.authority != null
                            && !provider.authority.startsWith(packageName + ":")
                            && provider.authority.indexOf(":com") > 0) {
                        // The reported text is the authority part before ":com", i.e. the package
                        // prefix that was copied in from another app.
                        String illegalAuthority = provider.authority.substring(0, provider.authority.indexOf(":com"));
                        sb.append("\r\n" + illegalAuthority);
                        // Stops at the first offending provider, so at most one authority appears
                        // in the prompt.
                        break;
                    }
                }
            }
            if (!TextUtils.isEmpty(sb.toString())) {
                Intent intent = new Intent("com.galtenor.open.action.startPromptActivity");
                intent.setPackage(packageName);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("dialogtype", 6);
                intent.putExtra("mergeErrType", 2);
                intent.putExtra("errContent", sb.toString());
                startActivity(intent);
                value = false;
            }
        }
        return value;
    }

    /**
     * Collects every required permission missing from the manifest's requested list into one
     * newline-separated message, so a single prompt (error type 1) shows them all.
     */
    private boolean checkPermissions() {
        boolean value = true;
        StringBuilder sb = new StringBuilder();
        final String[] needPermissions = {
                "android.permission.GET_DETAILED_TASKS",
                "android.permission.REORDER_TASKS",
                "android.permission.INTERNET",
                "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.ACCESS_WIFI_STATE",
        };
        ArrayList<String> permissions = new ArrayList<String>(Arrays.asList(needPermissions));
        // GET_TASKS is only demanded below API 21; from Lollipop on it is not added to the
        // required list.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            permissions.add("android.permission.GET_TASKS");
        }
        String packageName = getPackageName();
        PackageManager pm = getPackageManager();
        if (pm != null) {
            try {
                PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
                if (packageInfo != null) {
                    List<String> requestPermissions = Arrays.asList(packageInfo.requestedPermissions);
                    for (String permission : permissions) {
                        if (!requestPermissions.contains(permission)) {
                            sb.append("\r\n" + permission);
                        }
                    }
                }
            } catch (Exception excep) {
                excep.printStackTrace();
            }
        }
        if (!TextUtils.isEmpty(sb.toString())) {
            Intent intent = new Intent("com.galtenor.open.action.startPromptActivity");
            intent.setPackage(packageName);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("dialogtype", 6);
            intent.putExtra("mergeErrType", 1);
            intent.putExtra("errContent", sb.toString());
            startActivity(intent);
            value = false;
        }
        return value;
    }

    /**
     * Only proves the flag asset exists: the stream is opened and closed in finally without being
     * read; a missing asset raises IOException, which opens prompt type 3.
     */
    private boolean checkLebianFlag() {
        boolean value = true;
        InputStream in = null;
        try {
            AssetManager am = getAssets();
            in = am.open("lebianFlag.xml");
        } catch (IOException e) {
            e.printStackTrace();
            Intent intent = new Intent("com.galtenor.open.action.startPromptActivity");
            intent.setPackage(getPackageName());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("dialogtype", 6);
            intent.putExtra("mergeErrType", 3);
            intent.putExtra("errContent", "\r\nassets/lebianFlag.xml");
            startActivity(intent);
            value = false;
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return value;
    }

    /**
     * Passes when at least one of the two global update switches is on; with both off it shows
     * prompt type 5 and returns false.
     */
    private boolean checkUpdateFlags() {
        boolean value = true;
        boolean useBwbx = GlobalSettingsHelper.getBoolean2(this, "USE_BWBX", false);
        boolean useRegEng = GlobalSettingsHelper.getBoolean2(this, "USE_REGENG", false);
        if (!useBwbx && !useRegEng) {
            value = false;
            Intent intent = new Intent("com.galtenor.open.action.startPromptActivity");
            intent.setPackage(getPackageName());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("dialogtype", 6);
            intent.putExtra("mergeErrType", 5);
            startActivity(intent);
        } else {
            Logger.log("BaseService", "ub is:" + useBwbx + " ur is:" + useRegEng);
        }
        return value;
    }

    /**
     * Two paths: in local mode with a matching version the modules are copied from the shared
     * SdkManager into the current one with no network use; otherwise update entries are queried,
     * downloaded and waited for. The method returns only after no queried type still has a
     * non-zero download status.
     */
    private void syncUpdate(int versionCode, boolean local) {
        if (local && versionCode == baseUtil.getSdkVersion()) {
            Logger.log("BaseService", "copy from cache");
            SdkManager.updateAllModules(SdkManager.getInstance(this.getApplicationContext()), sdkManager);
        } else {
            List<UpdateInfo> updateInfos = queryUpdateInfo(versionCode, local);
            for (UpdateInfo updateInfo : updateInfos) {
                // The temporary file is the last URL path segment plus ".dload" inside the
                // download directory, e.g. ".../files/main_302.zip" becomes "main_302.zip.dload".
                String dlfile = updateInfo.url.substring(updateInfo.url.lastIndexOf('/') + 1) + ".dload";
                DownloadItem item = new DownloadItem(updateInfo.type,
                        updateInfo.url, updateInfo.md5, sdkManager.getDownloadDir() + dlfile,
                        BaseService.this, updateInfo);
                // In local mode entries of type "zip" are built but not queued; every other entry
                // is queued with this service as the completion callback.
                if (!local || !TextUtils.equals("zip", updateInfo.type)) {
                    downloader.add(item, BaseService.this);
                }
            }
            boolean exists;
            do {
                // The status scan and the wait happen under the same lock that onComplete takes
                // before removing an item and calling notifyAll, so a completion cannot slip in
                // between the check and the wait and be missed.
                synchronized (downloader) {
                    exists = false;
                    for (UpdateInfo updateInfo : updateInfos) {
                        Logger.log("BaseService", "type=" + updateInfo.type
                                + " status=" + downloader.getStatus(updateInfo.type));
                        // Any type whose status is not 0 keeps the loop waiting; each notifyAll
                        // wakes it to rescan all queried types.
                        if (0 != downloader.getStatus(updateInfo.type)) {
                            exists = true;
                            break;
                        }
                    }
                    if (exists) {
                        try {
                            downloader.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } while (exists);
            // After all downloads settle, pending jars are installed only when the SDK is still
            // absent.
            if (!sdkManager.sdkExists()) {
                sdkManager.installAllPendingJars();
            }
        }
    }

    /**
     * Asks the backup endpoint for replacement domains and stores them in preferences;
     * queryUpdateInfo calls it after a failed request and then retries against the refreshed URL
     * root.
     */
    private void checkDomain() {
        Logger.log("BaseService", "checkDomain entered");
        final String urlBase = baseUtil.getBkUrl();
        StringBuilder urlSb = new StringBuilder(urlBase);
        urlSb.append("?chid=" + baseUtil.getMainChannelId());
        try {
            // An encoding failure is swallowed, so the cpmeta parameter is simply left out of the
            // URL.
            urlSb.append("&cpmeta=" + URLEncoder.encode(baseUtil.getClientChannelId(), "UTF-8"));
        } catch (Exception excep) {
        }
        urlSb.append("&type=" + baseUtil.getChannelCode());
        urlSb.append("&sdkver=" + baseUtil.getSdkVersion());
        String uid = PreferencesHelper.getString(BaseService.this,
                "lebian_module_userinfo", "uid", null);
        if (uid != null) {
            urlSb.append("&uid=" + uid);
        }
        // Any non-zero setting is sent as bssl=1; only the value 0 sends bssl=0.
        int ssl = GlobalSettingsHelper.getInt2(this, "USE_HTTP_OR_HTTPS", 0);
        if (ssl == 0) {
            urlSb.append("&bssl=" + "0");
        } else {
            urlSb.append("&bssl=" + "1");
        }

        try {
            ResultInfo result = NetworkUtil.request(urlSb.toString(), this);
            if (result.code == 200) {
                InputStream in = new ByteArrayInputStream(result.message.getBytes());
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, "UTF-8");
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            String tagName = parser.getName();
                            // Each dlist tag overwrites a stored domain only when its attribute is
                            // non-empty; the sl attribute is logged but never stored.
                            if (tagName.equalsIgnoreCase("dlist")) {
                                String sDomain = parser.getAttributeValue("", "sn");
                                String lDomain = parser.getAttributeValue("", "ln");
                                String sHTTP = parser.getAttributeValue("", "sl");
                                Logger.log("BaseService", "replace sDomain:" + sDomain + " lDomain:" + lDomain
                                        + " sHTTP:" + sHTTP);
                                if (sDomain != null && sDomain.length() > 0) {
                                    PreferencesHelper.putString(BaseService.this, "lebian_module_base", "sDomain", sDomain);
                                }
                                if (lDomain != null && lDomain.length() > 0) {
                                    PreferencesHelper.putString(BaseService.this, "lebian_module_base", "lDomain", lDomain);
                                }
                                // The timestamp is refreshed for every dlist tag, even when both
                                // domain attributes were empty.
                                PreferencesHelper.putLong(BaseService.this, "lebian_module_base", "last_time", System.currentTimeMillis());
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            break;
                        default:
                            break;
                    }
                    eventType = parser.next();
                }
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 这个方法是保证jar包之间的版本号一致。
     */
    private boolean checkJarVersionMatch() {
        // Dividing by 10000 keeps only the leading part of each version, e.g. 3020105 becomes 302,
        // so smaller trailing differences never count as a mismatch.
        int sdkVersion = baseUtil.getSdkVersion() / 10000;
        int lbsdkJarVersion = sdkManager.getOriginalMainVer() / 10000;
        int lbmustJarVersion = sdkManager.getOriginalMustVer() / 10000;
        int lbuiJarVersion = sdkManager.getOriginalUIVer() / 10000;
        Log.d("BaseService", "checkJarVersionMatch baseVer : " + sdkVersion +
                " mainVer : " + lbsdkJarVersion +
                " mustVer : " + lbmustJarVersion +
                " uiVer : " + lbuiJarVersion);
        // With non-negative versions, the sum equals four times the maximum only when all four are
        // equal to it. Example: 302, 302, 301, 302 gives sum 1207 against target 1208, diff -1,
        // and lbui.jar is listed as the low one.
        int max = maxOf(sdkVersion, lbsdkJarVersion, lbmustJarVersion, lbuiJarVersion);
        int okSum = sdkVersion + lbsdkJarVersion + lbmustJarVersion + lbuiJarVersion;
        int target = max * 4;
        int diff = okSum - target;
        if (diff != 0) {
            // 计算是哪个jar包的版本号比较低，然后弹出提示
            StringBuilder sb = new StringBuilder();
            Map<String, Integer> jarVerList = new HashMap<>();
            jarVerList.put("lbsdk.jar", lbsdkJarVersion);
            jarVerList.put("lbmust.jar", lbmustJarVersion);
            jarVerList.put("lbui.jar", lbuiJarVersion);
            jarVerList.put("lebianbase.jar", sdkVersion);
            Set<String> jarNames = jarVerList.keySet();
            // Every jar below the maximum is appended; the order follows HashMap iteration and is
            // not fixed.
            for (String jarName : jarNames) {
                int version = jarVerList.get(jarName);
                if (version < max) {
                    sb.append(jarName);
                    sb.append(" ");
                }
            }

            Intent intent = new Intent("com.galtenor.open.action.startPromptActivity");
            intent.setPackage(getPackageName());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("dialogtype", 6);
            intent.putExtra("mergeErrType", 6);
            intent.putExtra("errContent", sb.toString());
            startActivity(intent);
        }
        return diff == 0;
    }

    /**
     * Starts from 0, so the result is never negative; a null or empty argument yields 0.
     */
    private int maxOf(int... nums) {
        int max = 0;
        if (nums != null) {
            for (int num : nums) {
                max = num > max ? num : max;
            }
        }
        return max;
    }

    /**
     * Builds the update-check request and returns one UpdateInfo per complete "info" tag in the
     * reply. The list is empty when the check is throttled, the request fails or no tag has all
     * six attributes, and an exception ends parsing but still returns the entries gathered so far.
     */
    private List<UpdateInfo> queryUpdateInfo(int sdkVersion, boolean local) {
        UserInfo userInfo;
        ResultInfo result;
        // Local (VM) checks use "v2_"-prefixed preference keys, so their timestamps and throttling
        // are kept apart from the normal check.
        String offline = local ? "v2_" : "";
        Logger.log("BaseService", "queryUpdateInfo entered..");
        long last_time = PreferencesHelper.getLong(BaseService.this, "lebian_module_base", offline + "last_time",
                0L);
        long cur_time = System.currentTimeMillis();
        // When more than one hour (3600000 ms) has passed since the stored last_time, the cached
        // short and long domains are removed before the request is built.
        if (cur_time - last_time > 3600000L) {
            PreferencesHelper.remove(BaseService.this, "lebian_module_base",
                    "sDomain");
            PreferencesHelper.remove(BaseService.this, "lebian_module_base",
                    "lDomain");
        }

        List<UpdateInfo> retList = new ArrayList<UpdateInfo>();

        long checkSdkInterval = PreferencesHelper.getLong(BaseService.this, "lebian_module_base", "chksdk_interval",
                10000L);
        long last = PreferencesHelper.getLong(BaseService.this, "lebian_module_base", offline + "last_chksdk",
                0L);
        // Throttles checks to one per chksdk_interval (default 10000 ms); Math.abs also blocks a
        // check when the clock has moved backwards by less than the interval.
        if (Math.abs(cur_time - last) < checkSdkInterval) {
            return retList;
        }
        // The check time is saved before the request, so a failed request still counts against the
        // throttle.
        PreferencesHelper.putLong(BaseService.this, "lebian_module_base", offline + "last_chksdk",
                cur_time);

        StringBuilder urlSb = new StringBuilder(baseUtil.getUrlRoot() + "chksdkupdate.php");
        urlSb.append("?chid=" + baseUtil.getMainChannelId());
        urlSb.append("&sdkver=" + sdkVersion);
        urlSb.append("&mainver=" + sdkManager.getMainVer());
        urlSb.append("&compver=" + sdkManager.getVMVer());
        urlSb.append("&mustver=" + sdkManager.getMustVer());
        urlSb.append("&uiver=" + sdkManager.getUIVer());
        try {
            urlSb.append("&cpmeta="
                    + URLEncoder.encode(baseUtil.getClientChannelId(), "UTF-8").replaceAll("\\+", "%20"));
            urlSb.append("&type=" + baseUtil.getChannelCode());
            urlSb.append("&pkg=" + getPackageName());
            urlSb.append("&vercode="
                    + URLEncoder.encode(String.valueOf(baseUtil.getApkVersionCode(getPackageResourcePath())), "UTF-8").replaceAll("\\+", "%20"));
            userInfo = new UserInfo();
            userInfo.setApi(Build.VERSION.SDK_INT);
            userInfo.setRelease(Build.VERSION.RELEASE);
            userInfo.setUid(PreferencesHelper.getString(BaseService.this, "lebian_module_userinfo", "uid", null));
            userInfo
                    .setAbi2(
                            URLEncoder.encode(Build.CPU_ABI2, "UTF-8")
                                    .replaceAll("\\+", "%20"));
            String abilist = BaseUtil.getSystemProperty("ro.product.cpu.abilist");
            userInfo.setAbilist(URLEncoder.encode(abilist, "UTF-8").replaceAll("\\+", "%20"));
            abilist = BaseUtil.getSystemProperty("ro.product.cpu.abilist32");
            userInfo.setAbilist32(URLEncoder.encode(abilist, "UTF-8").replaceAll("\\+", "%20"));
            abilist = BaseUtil.getSystemProperty("ro.product.cpu.abilist64");
            userInfo.setAbilist64(URLEncoder.encode(abilist, "UTF-8").replaceAll("\\+", "%20"));
            userInfo.setBrand(URLEncoder.encode(Build.BRAND, "UTF-8").replaceAll("\\+", "%20"));
            userInfo.setManufacturer(URLEncoder.encode(Build.MANUFACTURER, "UTF-8").replaceAll("\\+", "%20"));
            userInfo.setModel(URLEncoder.encode(Build.MODEL, "UTF-8").replaceAll("\\+", "%20"));
            userInfo.setProduct(URLEncoder.encode(Build.PRODUCT, "UTF-8").replaceAll("\\+", "%20"));
            String primary_abi = BaseUtil.getSystemProperty("ro.product.cpu.abi");
            // The system property is used only when it reports x86; any other value is replaced by
            // Build.CPU_ABI.
            if (!"x86".equalsIgnoreCase(primary_abi)) {
                primary_abi = Build.CPU_ABI;
            }
            userInfo.setAbi(
                    URLEncoder.encode(primary_abi, "UTF-8").replaceAll("\\+", "%20"));
            String hashedDeviceId = baseUtil.getHashedDeviceId(this);
            if (hashedDeviceId != null && hashedDeviceId.length() > 0) {
                userInfo.setImei(hashedDeviceId);
            }
            String andid = baseUtil.getDeviceId(this);
            if (andid != null && andid.length() > 0) {
                userInfo.setAndid(andid);
            }
            //判断是否是独立游戏版本
            if (ClassLoaderFactory.isStandaloneGame()) {
                userInfo.setEname(ClassLoaderFactory.getEname());
            }
            // Device details travel in a single encoded "data" parameter produced by UserInfoCodec
            // rather than as separate query fields.
            String info = UserInfoCodec.encode(userInfo);
            urlSb.append("&data=" + URLEncoder.encode(info, "UTF-8"));

            Log.d("BaseService", "chkinf i:" + userInfo.getImei() + " c:" + userInfo.getAbi()
                    + " r:" + userInfo.getRelease()
                    + " b:" + userInfo.getBrand()
                    + " m:" + userInfo.getModel());
            result = NetworkUtil.request(urlSb.toString(), BaseService.this);
            // On a non-200 reply, fresh domains are fetched and the same query string, cut from
            // "chksdkupdate.php" onward, is resent under the possibly changed URL root.
            if (result.code != 200) {
                checkDomain();
                String queryUrl = urlSb.toString();
                String query = queryUrl.substring(queryUrl.indexOf("chksdkupdate.php"),
                        queryUrl.length());
                String newUrl = baseUtil.getUrlRoot() + query;
                result = NetworkUtil.request(newUrl, BaseService.this);
            }
            if (result.code == 200) {
                InputStream in = new ByteArrayInputStream(result.message.getBytes());
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, "UTF-8");
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            String tagName = parser.getName();
                            if (tagName.equalsIgnoreCase("info")) {
                                String type = parser.getAttributeValue(null, "tp");
                                String flag = parser.getAttributeValue(null, "flag");
                                String source = parser.getAttributeValue(null, "source");
                                String version = parser.getAttributeValue(null, "vcode");
                                String vsize = parser.getAttributeValue(null, "vsize");
                                String md5 = parser.getAttributeValue(null, "vmd5");
                                // An info tag missing any of the six attributes is skipped; a
                                // non-numeric vcode or vsize throws, stopping the parse with the
                                // list collected so far.
                                if (type != null && flag != null && source != null
                                        && version != null && vsize != null && md5 != null) {
                                    Logger.log("BaseService", "queryUpdateInfo flag=" + flag
                                            + ", source=" + source + ", vcode="
                                            + version + ", vsize=" + vsize
                                            + ", vmd5=" + md5 + ", type=" + type);
                                    retList.add(new UpdateInfo(type, flag, source, Integer
                                            .parseInt(version), Long.parseLong(vsize), md5));
                                }
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            break;
                        default:
                            break;
                    }
                    eventType = parser.next();
                }
                in.close();
            }
        } catch (Exception e) {
            Logger.log("BaseService", "queryUpdateInfo e=" + e);
            e.printStackTrace();
        }
        return retList;
    }

    /**
     * Runs on the main thread before the intent is queued, so the foreground notification is
     * posted before onHandleIntent starts its work; super then enqueues the intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // The extra key is spelled "startForground" and senders must use that exact spelling.
            startForeground = intent.getBooleanExtra("startForground", false);
            Logger.log("BaseService", "onStartCommand:startForground= " + startForeground);
            if (startForeground) {
                startForegroundNotification();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the worker thread, one intent at a time. The "from" extra selects the branch: 1 and
     * 4 run an update sync and then start or forward to the background SDK, 2 handles a forwarded
     * broadcast, and any other value falls through to the crash-report and generic action checks.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        // These fields must be set before any helper below runs, because every check and
        // syncUpdate reads them.
        baseUtil = BaseUtil.getInstance(this.getApplicationContext());
        downloader = DownloadManager.getInstance();

        int from = intent.getIntExtra("from", 0);
        String action = intent.getAction();
        Logger.log("BaseService", "from=" + from + ", action=" + action);
        // Only "from" 4 builds a fresh SdkManager; syncUpdate in local mode then copies the shared
        // manager's modules into it.
        if (from == 4) {
            sdkManager = SdkManager.newInstance(getApplicationContext(), true);
        } else {
            sdkManager = SdkManager.getInstance(getApplicationContext());
        }
        if (from == 1) {
            // Captured before syncUpdate, so even if the sync installs the SDK, this launch still
            // starts it through startBg instead of forwarding to the rescue target.
            boolean missLbsdk = !sdkManager.sdkExists();
            if (NetworkUtil.isConnected(this)) {
                syncUpdate(baseUtil.getSdkVersion(), false);
                if (missLbsdk) {
                    Bundle bd = new Bundle();
                    bd.putBoolean("startGame", true);
                    if (GlobalSettingsHelper.getBoolean2(this, "AUTO_CHECK_NEWVER_ONSTART", true)) {
                        bd.putBoolean("startQuery", true);
                    }
                    sdkManager.startBg(bd);
                } else {
                    try {
                        // When the setting checked by isBwbxEnabled is on, forwarding to the
                        // background service is delayed by 3 seconds; this sleep blocks the worker
                        // thread.
                        if (BaseUtil.isBwbxEnabled(this)) {
                            Thread.sleep(3000L);
                        }
                        Intent service = new Intent("com.galtenor.lbsdk.action.BGService");
                        service.setComponent(new ComponentName(this, "com.galtenor.lbsdk.main.BGService"));
                        service.putExtra("target", "RescueService");
                        service.putExtra("intent", intent);
                        service.setPackage(getPackageName());
                        BaseUtil.startService(service, this);
                    } catch (Exception e) {
                        Logger.log("BaseService", "startBG ACTION_BGSERVICE_GENERIC" + " e=" + e);
                    }
                }
            }
            // The configuration checks run on every "from" 1 start until they have all passed
            // once.
            boolean checkImploded = PreferencesHelper
                    .getBoolean(this, "lebian_module_base", "check_imploded", false);
            if (!checkImploded) {
                boolean exceptionHappened = false;
                // The chain short-circuits: the first failing check shows its own prompt and later
                // checks are skipped, so at most one prompt appears per start.
                if (!checkUpdateFlags()
                        || !checkPermissions()
                        || !checkAuthorities()
                        || !checkLebianFlag()
                        || !checkArea(this)
                        || !checkSecId()
                        || !checkJarVersionMatch()) {
                    exceptionHappened = true;
                }
                // The flag is stored only after every check passed; any failure leaves it false,
                // so all checks run again on the next start.
                if (!exceptionHappened) {
                    PreferencesHelper
                            .putBoolean(this, "lebian_module_base", "check_imploded", true);
                }
            }
        } else if (from == 4) {
            // The local sync runs before the connectivity test, so copying modules from the shared
            // manager works offline.
            syncUpdate(intent.getIntExtra("sdkVersion", 0), true);
            if (NetworkUtil.isConnected(this)) {
                if (!sdkManager.sdkExists()) {
                    Bundle bd = new Bundle();
                    bd.putBoolean("startGame", true);
                    if (GlobalSettingsHelper.getBoolean2(this, "AUTO_CHECK_NEWVER_ONSTART", true)) {
                        bd.putBoolean("startQuery", true);
                    }
                    sdkManager.startBg(bd);
                } else {
                    try {
                        if (BaseUtil.isBwbxEnabled(this)) {
                            Thread.sleep(3000L);
                        }
                        Intent service = new Intent("com.galtenor.lbsdk.action.BGService");
                        service.setComponent(new ComponentName(this, "com.galtenor.lbsdk.main.BGService"));
                        service.putExtra("target", "RescueService");
                        service.putExtra("intent", intent);
                        // Differs from the "from" 1 forwarding only by the "vm" extra.
                        service.putExtra("vm", true);
                        service.setPackage(getPackageName());
                        BaseUtil.startService(service, this);
                    } catch (Exception e) {
                        Logger.log("BaseService", "startBG ACTION_BGSERVICE_GENERIC" + " e=" + e);
                    }
                }
            }
        } else if (from == 2) {
            // A missing or non-Intent payload ends handling silently.
            Parcelable pl = intent.getParcelableExtra("intent");
            if (!(pl instanceof Intent)) {
                return;
            }
            Intent eventIntent = (Intent) pl;
            final String eventAction = eventIntent.getAction();
            Logger.log("BaseService", "forwarded action=" + eventAction);
            if (eventAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                Logger.log("BaseService", "connected=" + NetworkUtil.isConnected(this));
                if (NetworkUtil.isConnected(this)) {
                    long lastNetworkCheck = PreferencesHelper.getLong(this, "lebian_module_base",
                            "last_chk_nw", 0L);
                    long now = System.currentTimeMillis();
                    int networkCheckInterval = PreferencesHelper.getInt(this, "lebian_module_base",
                            "nw_interval",
                            10);
                    // Network-change syncs are throttled to one per nw_interval minutes; the
                    // default 10 means 10 * 60 * 1000 = 600000 ms.
                    if (now - lastNetworkCheck > networkCheckInterval * 60 * 1000) {
                        // The time is stored before syncing, so a slow or failed sync still delays
                        // the next attempt.
                        PreferencesHelper.putLong(this, "lebian_module_base", "last_chk_nw",
                                now);
                        syncUpdate(baseUtil.getSdkVersion(), false);
                        if (sdkManager.sdkExists()) {
                            Bundle bd = new Bundle();
                            bd.putBoolean("checkPeriod", true);
                            sdkManager.startBg(bd);
                            // The extra download request is sent only while another app's activity
                            // is on top and the try flag is set.
                            if (!BaseUtil.isTopActivityOwnApp(this) && BaseUtil.hasTryFlag(this)) {
                                try {
                                    Intent service = new Intent("com.galtenor.open.action.bwbxdla");
                                    service.setPackage(getPackageName());
                                    service.setComponent(new ComponentName(this, "com.galtenor.lbsdk.main.BGService"));
                                    service.putExtra("netChange", true);
                                    BaseUtil.startService(service, this);
                                } catch (Exception e) {
                                    Logger.log("BaseService", "startBG ACT_BWBX_DOWLOADALL" + " e=" + e);
                                }
                            }
                        }
                    }
                }
            } else {
                // Any other forwarded broadcast is passed on to ReceiverService, and only when the
                // SDK already exists.
                if (sdkManager.sdkExists()) {
                    try {
                        Intent service = new Intent("com.galtenor.lbsdk.action.BGService");
                        service.setComponent(new ComponentName(this, "com.galtenor.lbsdk.main.BGService"));
                        service.putExtra("target", "ReceiverService");
                        service.putExtra("intent", eventIntent);
                        service.setPackage(getPackageName());
                        BaseUtil.startService(service, this);
                    } catch (Exception e) {
                        Logger.log("BaseService", "startBG ACTION_BGSERVICE_GENERIC" + " e=" + e);
                    }
                }
            }
        } else if (action != null && action.equals("com.galtenor.kxqp.platform.action.CRASH_REPORT")) {
            if (sdkManager.sdkExists()) {
                try {
                    Intent service = new Intent("com.galtenor.lbsdk.action.BGService");
                    service.setComponent(new ComponentName(this, "com.galtenor.lbsdk.main.BGService"));
                    service.putExtra("target", "CrashReportService");
                    service.putExtra("intent", intent);
                    service.setPackage(getPackageName());
                    BaseUtil.startService(service, this);
                } catch (Exception e) {
                    Logger.log("BaseService", "startBG CRASH_REPORT_SERVICE_ACTION" + " e=" + e);
                }
            }
        } else if (action != null && action.equals("com.galtenor.lbsdk.action.BaseService")) {
            if (sdkManager.sdkExists()) {
                final String targetMethod;
                final String reason = intent.getStringExtra("reason");
                // Only reason "wakeup" adds a target; other reasons forward the intent with no
                // target extra.
                if (reason != null && reason.equals("wakeup")) {
                    targetMethod = "StartQueryService";
                } else {
                    targetMethod = null;
                }
                try {
                    Intent service = new Intent("com.galtenor.lbsdk.action.BGService");
                    service.setComponent(new ComponentName(this, "com.galtenor.lbsdk.main.BGService"));
                    if (targetMethod != null) {
                        service.putExtra("target", targetMethod); // for wakeup
                    }
                    service.putExtra("intent", intent);
                    service.setPackage(getPackageName());
                    BaseUtil.startService(service, this);
                } catch (Exception e) {
                    Logger.log("BaseService", "startBG ACTION_BGSERVICE_GENERIC" + " e=" + e);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        Logger.log("BaseService", "onDestroy");
        // Removes the foreground notification, if one was posted, before the service is torn down.
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Download callback registered by syncUpdate. Status 4 is treated as success and unpacks the
     * archive, status 5 just deletes the file, and every status ends with the removal and
     * notification that release syncUpdate's wait loop.
     */
    @Override
    public void onComplete(final DownloadItem item) {
        if (item.status == 4) {
            UpdateInfo info = (UpdateInfo) item.tag;
            File file = new File(item.path);
            String savePath = null;
            // The ids "main", "must" and "ui" get their own folders; any other id is unpacked into
            // "vm/".
            if (item.id.equals("main")) {
                savePath = sdkManager.getDownloadDir() + "main/";
            } else if (item.id.equals("must")) {
                savePath = sdkManager.getDownloadDir() + "must/";
            } else if (item.id.equals("ui")) {
                savePath = sdkManager.getDownloadDir() + "ui/";
            } else {
                savePath = sdkManager.getDownloadDir() + "vm/";
            }
            // The target folder is created first so unzipping into a fresh download directory does
            // not fail.
            new File(savePath).mkdirs();
            try {
                BaseUtil.unzipTo(file, savePath);
                // versions and flags are taken only once the module is unpacked
                if (item.id.equals("main")) {
                    sdkManager.setMainVer(info.version);
                    sdkManager.setMainFlag(info.flag);
                } else if (item.id.equals("must")) {
                    sdkManager.setMustVer(info.version);
                    sdkManager.setMustFlag(info.flag);
                } else if (item.id.equals("ui")) {
                    sdkManager.setUIVer(info.version);
                    sdkManager.setUIFlag(info.flag);
                } else {
                    sdkManager.setVMVer(info.version);
                    // Only the VM module also sets the vmupdate preference, which marks that a new
                    // VM package was unpacked.
                    PreferencesHelper.putBoolean(BaseService.this, "lebian_module_base",
                            "vmupdate", true);
                    sdkManager.setVMFlag(info.flag);
                }
                // Version and flag values are written to storage only after a successful unzip; an
                // exception skips the save and keeps the old version.
                sdkManager.saveVersionInfo(false);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The archive is deleted whether or not unpacking succeeded.
                file.delete();
            }
            Logger.log("BaseService", "finish " + item.id);
        } else if (item.status == 5) {
            File file = new File(item.path);
            file.delete();
        }
        // Removal and notifyAll happen under the downloader lock, matching the wait in syncUpdate;
        // dropping either would leave that loop waiting on this item forever.
        synchronized (downloader) {
            downloader.remove(item.id);
            downloader.notifyAll();
        }
    }
}
