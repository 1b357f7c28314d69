/*
 * Keeps four SDK jar modules in the app's private data directory and builds a class loader for one
 * of them. It extracts the jars from the APK assets, installs updates staged under a "new/"
 * subfolder, and works out each module's version from shared preferences or from the jar itself.
 * Each manager uses one of two layouts: the base folder with unprefixed preference keys, or a
 * "newver/" subfolder with "v2"-prefixed keys. At startup init() detects a reinstall through a
 * marker file, re-extracts jars when needed and installs a staged must jar, and load() then
 * creates MUST_CL from that jar. updateAllModules copies newer staged or active modules from one
 * manager's layout into another's staging area.
 */
package com.galtenor.lbsdk.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;

import com.galtenor.lbsdk.LebianSdk;
import com.galtenor.lbsdk.util.ClassLoaderFactory;
import com.galtenor.lbsdk.util.Logger;
import com.galtenor.lbsdk.util.SdkGate;
import com.galtenor.lbsdk.preferences.PreferencesHelper;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.nio.channels.FileChannel;
import java.util.zip.ZipFile;

/**
 * Only mainVersion, vmVersion and uiVersion are serialized, through writeObject/readObject; a
 * deserialized instance has null paths and context and a zero mustVersion.
 */
public class SdkManager implements Serializable {
    public final static String MAIN_JAR = "lbsdk.jar";
    public final static String VM_JAR = "lbvmrt.jar";
    public final static String MUST_JAR = "lbmust.jar";
    public final static String UI_JAR = "lbui.jar";
    public final static String BASE_JAR = "lebianbase.jar";
    /**
     * Appended to the SDK folder when useNewVersion is set; updateSdkInfo strips it again to reach
     * the base folder.
     */
    public final static String NEWVER_SDK_DIR = "newver/";
    public final static String BGSERVICE_CLASS_NAME = "com.galtenor.lbsdk.main.BGService";
    /**
     * Lazily created by getInstance with the layout SdkGate picks; newInstance bypasses it.
     */
    private static SdkManager sInstance;

    /**
     * Set by load() and mirrored into LebianSdk.MUST_CL; stays null until load() finds the must
     * jar on disk.
     */
    public static ClassLoader MUST_CL;
    /**
     * Either "v2" or empty, prepended to the per-module preference keys so both layouts keep
     * separate records in the same "lebian_module_base" file; "vmupdate" and "reinstalled" are
     * never prefixed.
     */
    private String keyPrefix;
    private String sdkDir;
    private String dataDir;
    private String externalDataDir;
    private Context context;
    /**
     * Cached results of the getters or values from the setters; -1 means no jar or version was
     * found, and saveVersionInfo persists whatever is held here.
     */
    private int mainVersion, vmVersion, mustVersion, uiVersion;
    /**
     * Filled by the setXFlag methods and written only by saveVersionInfo(false).
     */
    private int mainFlag, vmFlag, mustFlag, uiFlag;
    private boolean useNewVersion;
    /**
     * Created on the constructing thread, which must have a Looper; extractAssetJars posts
     * updateSdkInfo to it.
     */
    private Handler handler = new Handler();

    private SdkManager(Context context) {
        // Uses the "newver/" layout when SdkGate reports running on the vm.
        this(context, SdkGate.isRunningOnVm());
    }

    private SdkManager(Context context, boolean useNewVersion) {
        this.context = context;
        this.useNewVersion = useNewVersion;
        dataDir = this.context.getApplicationInfo().dataDir;
        externalDataDir = "/Android/data/" + this.context.getApplicationInfo().packageName;
        // The trailing slash matters because every path below is built by concatenation: with
        // useNewVersion this is dataDir + "/.lebiansdk/newver/", otherwise dataDir +
        // "/.lebiansdk/".
        sdkDir = dataDir + "/.lebiansdk/" + (useNewVersion ? NEWVER_SDK_DIR : "");
        keyPrefix = useNewVersion ? "v2" : "";

    }

    /**
     * Builds an extra manager outside the singleton, so the two layouts can serve as the source
     * and destination that updateAllModules needs.
     */
    public static SdkManager newInstance(Context context, boolean useNewVersion) {
        return new SdkManager(context, useNewVersion);
    }

    public static SdkManager getInstance(Context context) {
        // Once created, later calls ignore the context they pass.
        synchronized (SdkManager.class) {
            if (sInstance == null) {
                sInstance = new SdkManager(context);
            }
        }
        return sInstance;
    }

    private String toModuleDirName(String module) {
        // Gives the module's staging subfolder name; any other name, BASE_JAR included, maps to
        // "must".
        return module.equals(MAIN_JAR) ? "main" : module.equals(VM_JAR) ?
                "vm" : module.equals(UI_JAR) ? "ui" : "must";
    }

    /**
     * The native library folder that load() gives a jar's class loader, and that installing a new
     * jar clears.
     */
    private String getLibDir(String jar) {
        // Takes the name up to its first dot with no separator after "lib"; for "lbmust.jar" this
        // gives sdkDir + "liblbmust".
        return sdkDir + "lib" + jar.substring(0, jar.indexOf('.'));
    }

    /**
     * Moves a jar staged at sdkDir/new/<module>/ over the active copy in sdkDir, and does nothing
     * when none is staged.
     */
    private void installPendingJar(String jar) {
        String moduleDirName = toModuleDirName(jar);
        File newJar = new File(sdkDir + "new/" + moduleDirName, jar);
        if (newJar.exists()) {
            // The ui jar carries background images: old ones are removed from internal and
            // external storage, and the new ones are unpacked into dataDir/lebian/.
            if (jar.equals(UI_JAR)) {
                // delete old background images
                String dir = context.getApplicationInfo().dataDir + "/lebian/";
                File bgPath = new File(dir);
                BaseUtil.deleteBackgroundFiles(bgPath);
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    String sdcardDir = Environment.getExternalStorageDirectory().toString() + "/Android/data/"
                            + context.getPackageName() + "/files/lebian/";
                    bgPath = new File(sdcardDir);
                    BaseUtil.deleteBackgroundFiles(bgPath);
                }
                // decompress the stage images
                BaseUtil.unzipBackgroundImages(newJar.getAbsolutePath(), dir);
            }
            try {
                // Opening the staged jar as a zip checks that it is readable; a corrupt file
                // throws, and the catch discards it while the active jar stays in place.
                new ZipFile(newJar).close();
                File oldJar = new File(sdkDir, jar);
                // Along with the old jar, the compiled output derived from it is deleted: a .dex
                // beside it if one exists, otherwise matching odex/vdex files under oat/, plus its
                // native lib folder.
                if (oldJar.exists()) {
                    oldJar.delete();
                    // For sdkDir/lbsdk.jar this is sdkDir/lbsdk.dex.
                    File oldDex = new File(oldJar.getPath().substring(0,
                            oldJar.getPath().lastIndexOf('.')) + ".dex");
                    if (oldDex.exists()) {
                        Logger.log("LBSMC", "remove " + oldDex.getPath());
                        oldDex.delete();
                    } else {
                        File oatDir = new File(oldJar.getParentFile(), "oat");
                        if (oatDir.exists() && oatDir.isDirectory()) {
                            deleteOptimizedFiles(oatDir, jar);
                        }
                    }
                    BaseUtil.deleteRecursive(new File(getLibDir(jar)));
                }
                newJar.renameTo(oldJar);
                // After the move, the whole staging subfolder for this module is removed.
                BaseUtil.deleteRecursive(new File(sdkDir + "new/" + moduleDirName));
            } catch (Exception e) {
                // Dropping the staged jar and its "new<module>" key makes the version getters fall
                // back to the "def<module>" key or the active jar.
                newJar.delete();
                PreferencesHelper.remove(context,
                        "lebian_module_base", keyPrefix + "new" + moduleDirName);
                e.printStackTrace();
            }
        }
    }

    /**
     * Recursively deletes <base>.odex and <base>.vdex for the jar, e.g. lbmust.odex and
     * lbmust.vdex. count is local to each call, so the early return after two deletions ends only
     * the current directory's scan, not the parent's loop.
     */
    private void deleteOptimizedFiles(File path, String jar) {
        int count = 0;
        String odex = String.format("%s.odex", jar.substring(0, jar.lastIndexOf('.')));
        String vdex = String.format("%s.vdex", jar.substring(0, jar.lastIndexOf('.')));
        File[] files = path.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteOptimizedFiles(file, jar);
                } else {
                    if (file.getName().equals(odex) || file.getName().equals(vdex)) {
                        Logger.log("LBSMC", "remove " + file.getPath());
                        file.delete();
                        if (++count == 2) {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * These check only the active jars in sdkDir, not staged ones.
     */
    private boolean hasMustJar() {
        return new File(sdkDir, MUST_JAR).exists();
    }

    private boolean hasMainJar() {
        return new File(sdkDir, MAIN_JAR).exists();
    }

    private boolean hasVmJar() {
        return new File(sdkDir, VM_JAR).exists();
    }

    private boolean hasUiJar() {
        return new File(sdkDir, UI_JAR).exists();
    }

    /**
     * The field order here must match readObject's; mustVersion and the flags are not carried.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(mainVersion);
        out.writeInt(vmVersion);
        out.writeInt(uiVersion);
    }

    private void readObject(ObjectInputStream in) throws IOException {
        mainVersion = in.readInt();
        vmVersion = in.readInt();
        uiVersion = in.readInt();
    }

    /**
     * Copies one module from src to dst's staging area when src reports a higher version, then
     * records that version and src's flag under dst's keys. Returns true only after a successful
     * copy. Names other than ui, main and must return true without doing anything, so the vm
     * module is never copied here.
     */
    private static boolean updateModuleIfNewer(SdkManager src, SdkManager dst, String module) {
        int version = 0, flag = 0;
        boolean shouldUpdate;
        File to;
        String jar;
        if ("ui".equals(module)) {
            // The getters refresh each manager's cache. A missing source gives -1, which is not
            // greater than a dst version of -1 or more; e.g. src ui 12 against dst -1 triggers a
            // copy.
            version = src.getUIVer();
            shouldUpdate = version > dst.getUIVer();
            jar = UI_JAR;
            // The flag is read under src's prefix and written back below under dst's prefix.
            flag = PreferencesHelper.getInt(src.context,
                    "lebian_module_base", src.keyPrefix + "uiflag", 0);
        } else if ("main".equals(module)) {
            version = src.getMainVer();
            shouldUpdate = version > dst.getMainVer();
            jar = MAIN_JAR;
            flag = PreferencesHelper.getInt(src.context,
                    "lebian_module_base", src.keyPrefix + "mainflag", 0);
        } else if ("must".equals(module)) {
            version = src.getMustVer();
            shouldUpdate = version > dst.getMustVer();
            jar = MUST_JAR;
            flag = PreferencesHelper.getInt(src.context,
                    "lebian_module_base", src.keyPrefix + "mustflag", 0);
        } else {
            return true;
        }
        if (shouldUpdate) {
            // getDownloadDir() + module matches toModuleDirName, e.g. sdkDir +
            // "new/main/lbsdk.jar".
            File from = new File(src.getDownloadDir() + module, jar);
            to = new File(dst.getDownloadDir() + module + File.separator + jar);
            File target = to;
            // The copy goes to a ".tmp" sibling and is renamed to the real name only after the
            // transfer, so the staging path never holds a partly written jar.
            to = new File(to.getPath() + ".tmp");
            if (!target.getParentFile().exists()) {
                target.getParentFile().mkdirs();
            }
            if (!from.exists()) {
                // With nothing staged, src's active jar is the source.
                from = new File(src.sdkDir, jar);
            }
            shouldUpdate = from.exists() && from.canRead();
            if (shouldUpdate) {
                File dstDownloadDir = new File(dst.getDownloadDir());
                if (!dstDownloadDir.exists()) {
                    dstDownloadDir.mkdirs();
                }
                FileChannel srcChannel = null;
                FileChannel dstChannel = null;
                try {
                    srcChannel = new FileInputStream(from.getPath()).getChannel();
                    dstChannel = new FileOutputStream(to.getPath()).getChannel();
                    dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
                } catch (Exception e) {
                    e.printStackTrace();
                    shouldUpdate = false;
                } finally {
                    if (srcChannel != null) {
                        try {
                            srcChannel.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (dstChannel != null) {
                        try {
                            dstChannel.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (shouldUpdate) {
                    // Success now rests on the rename from ".tmp" to the target.
                    shouldUpdate = new File(to.getPath()).renameTo(new File(target.getPath()));
                }
                if (shouldUpdate) {
                    // Both managers write to the same preference file, so only the prefix
                    // separates them; a "v2" dst gets "v2newmain" and "v2mainflag".
                    PreferencesHelper.putInt(src.context, "lebian_module_base",
                            dst.keyPrefix + "new" + module, version);
                    PreferencesHelper.putInt(src.context, "lebian_module_base",
                            dst.keyPrefix + module + "flag", flag);
                } else {
                    // On failure, whatever sits at the target name is removed, so no staged jar
                    // remains for a version that was not recorded.
                    target.delete();
                }
            }
        }
        return shouldUpdate;
    }

    /**
     * Results are ignored; each module is tried independently, and vm is not passed.
     */
    static void updateAllModules(SdkManager src, SdkManager dst) {
        updateModuleIfNewer(src, dst, "main");
        updateModuleIfNewer(src, dst, "ui");
        updateModuleIfNewer(src, dst, "must");
    }

    /**
     * Must run before load(), since it prepares the jars and installs the staged must jar.
     */
    public void init() {
        String path = context.getPackageResourcePath();
        long version = new File(path).lastModified();
        // a marker file named after the apk's modification time detects a reinstall
        if (!(new File(sdkDir, String.valueOf(version)).exists())) {
            Logger.log("LBSMC", "reinstalled, runningOnVm=" + SdkGate.isRunningOnVm());
            // Wipes installed updates, staged jars and the old marker together.
            BaseUtil.deleteRecursive(new File(sdkDir));
            // Only outside the vm are preferences reset; firstInstalled is recorded only while
            // lastVersionSdk is still 0.
            if (!SdkGate.isRunningOnVm()) {
                if ((Long) new BaseUtil.PreferenceStore(context, "lebian_base")
                        .getPreference("lastVersionSdk", 0L) == 0L) {
                    new BaseUtil.PreferenceStore(context, "lebian_base")
                            .putPreference("firstInstalled", version);
                }
                new BaseUtil.PreferenceStore(context, "lebian_base")
                        .putPreference("lastVersionSdk", version);

                // clear version info
                PreferencesHelper.clear(context, "lebian_module_base");
                // Clearing the file removes both prefixes' keys, since they share it.
                PreferencesHelper.putBoolean(context, "lebian_module_base", "reinstalled", true);
            }
            extractAssetJars();
            // The marker is created only after extraction, so if the process stops earlier the
            // reinstall path runs again on the next start.
            try {
                new File(sdkDir, String.valueOf(version)).getParentFile().mkdirs();
                new File(sdkDir, String.valueOf(version)).createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Without a reinstall, a missing required jar still triggers re-extraction of all four,
        // which overwrites any installed updates.
        if (!sdkExists()) {
            extractAssetJars();
        }
        // Only the must jar is installed here, as load() needs it; installAllPendingJars handles
        // the others.
        installPendingJar(MUST_JAR);
    }

    protected void installAllPendingJars() {
        installPendingJar(MUST_JAR);
        installPendingJar(MAIN_JAR);
        installPendingJar(VM_JAR);
        installPendingJar(UI_JAR);
    }

    /**
     * Builds the class loader for the must jar in sdkDir.
     */
    public void load(String procName) {
        if (!sdkExists()) {
            extractAssetJars();
        }
        String jar = MUST_JAR;
        File jarFile = new File(sdkDir, MUST_JAR);
        try {
            // A corrupt or missing jar throws here; the catch re-extracts from assets and logs
            // whether the file exists afterwards.
            new ZipFile(jarFile).close();
        } catch (Exception e) {
            extractAssetJars();
            Logger.log("LBSMC", "load: after " + jarFile.exists() + " error" + e);
        }
        if (jarFile.exists()) {
            String libPath = getLibDir(jar);
            // bugreport and lbmain processes load through the SDK's own class loader
            if (procName.endsWith(":lebian.bugreport") || procName.endsWith(":lbmain")) {
                MUST_CL = ClassLoaderFactory.create(jarFile.getPath(),
                        jarFile.getParent(), libPath, context.getClassLoader(), false, false);
            } else {
                MUST_CL = new DexClassLoader(jarFile.getPath(), jarFile.getParent(),
                        libPath, context.getClassLoader());
            }
            LebianSdk.MUST_CL = MUST_CL;
        }
    }

    /**
     * Takes the first value that is not -1 from: the "newmain" key, the "defmain" key, the staged
     * jar, then the active jar. It returns -1 without reading preferences when neither jar exists,
     * and caches the result in mainVersion.
     */
    public int getMainVer() {
        int version = -1;
        if (new File(sdkDir + "new/main/", MAIN_JAR).exists() || hasMainJar()) {
            version = PreferencesHelper.getInt(context, "lebian_module_base",
                    keyPrefix + "newmain", -1);
            if (version == -1) {
                version = PreferencesHelper.getInt(context, "lebian_module_base",
                        keyPrefix + "defmain", -1);
            }
            if (version == -1) {
                version = BaseUtil.getInstance(context).getApkVersionCodeOrMeta(sdkDir
                        + "new/main/" + MAIN_JAR, true);
            }
            if (version == -1) {
                version = BaseUtil.getInstance(context).getApkVersionCodeOrMeta(sdkDir
                        + MAIN_JAR, true);
            }
        }
        return mainVersion = version;
    }

    /**
     * Ignores the staged jar and the "newmain" key, reading only "defmain" and then the active
     * jar.
     */
    public int getOriginalMainVer() {
        int version = -1;
        if (hasMainJar()) {
            version = PreferencesHelper.getInt(context, "lebian_module_base",
                    keyPrefix + "defmain", -1);
            if (version == -1) {
                version = BaseUtil.getInstance(context).getApkVersionCodeOrMeta(sdkDir
                        + MAIN_JAR, true);
            }
        }
        return version;
    }

    public int getOriginalMustVer() {
        int version = -1;
        if (hasMustJar()) {
            version = PreferencesHelper.getInt(context, "lebian_module_base",
                    keyPrefix + "defmust", -1);
            if (version == -1) {
                version = BaseUtil.getInstance(context).getApkVersionCodeOrMeta(sdkDir
                        + MUST_JAR, true);
            }
        }
        return version;
    }

    public int getOriginalUIVer() {
        int version = -1;
        if (hasUiJar()) {
            version = PreferencesHelper.getInt(context, "lebian_module_base",
                    keyPrefix + "defui", -1);
            if (version == -1) {
                version = BaseUtil.getInstance(context).getApkVersionCodeOrMeta(sdkDir
                        + UI_JAR, true);
            }
        }
        return version;
    }

    public void setMainVer(int version) {
        this.mainVersion = version;
    }

    /**
     * Reads "newvm" only while the unprefixed "vmupdate" flag is set. It then tries the staged
     * jar, sdkDir + "newver/lbvmrt.jar" one level below sdkDir, "defvm", and finally the active
     * jar.
     */
    public int getVMVer() {
        int version = -1;
        if (new File(sdkDir + "new/vm/", VM_JAR).exists() || hasVmJar()) {
            if (PreferencesHelper.getBoolean(context,
                    "lebian_module_base", "vmupdate", false)) {
                version = PreferencesHelper.getInt(context, "lebian_module_base",
                        keyPrefix + "newvm", -1);
            }
            if (version == -1) {
                version = BaseUtil.getInstance(context).getApkVersionCodeOrMeta(sdkDir
                        + "new/vm/" + VM_JAR, true);
            }
            // a vm jar may also sit in the newver directory
            if (version == -1) {
                version = BaseUtil.getInstance(context).getApkVersionCodeOrMeta(sdkDir
                        + NEWVER_SDK_DIR + VM_JAR, true);
            }
            if (version == -1) {
                version = PreferencesHelper.getInt(context, "lebian_module_base",
                        keyPrefix + "defvm", -1);
            }
            if (version == -1) {
                version = BaseUtil.getInstance(context).getApkVersionCodeOrMeta(sdkDir
                        + VM_JAR, true);
            }
        }
        return vmVersion = version;
    }

    public void setVMVer(int version) {
        this.vmVersion = version;
    }

    /**
     * Same order of lookups as getMainVer, using the must keys and jar.
     */
    public int getMustVer() {
        int version = -1;
        if (new File(sdkDir + "new/must/", MUST_JAR).exists() || hasMustJar()) {
            version = PreferencesHelper.getInt(context, "lebian_module_base",
                    keyPrefix + "newmust", -1);
            if (version == -1) {
                version = PreferencesHelper.getInt(context, "lebian_module_base",
                        keyPrefix + "defmust", -1);
            }
            if (version == -1) {
                version = BaseUtil.getInstance(context).getApkVersionCodeOrMeta(sdkDir
                        + "new/must/" + MUST_JAR, true);
            }
            if (version == -1) {
                version = BaseUtil.getInstance(context).getApkVersionCodeOrMeta(sdkDir
                        + MUST_JAR, true);
            }
        }
        return mustVersion = version;
    }

    public void setMustVer(int version) {
        this.mustVersion = version;
    }

    /**
     * Same order of lookups as getMainVer, using the ui keys and jar.
     */
    public int getUIVer() {
        int version = -1;
        if (new File(sdkDir + "new/ui/", UI_JAR).exists() || hasUiJar()) {
            version = PreferencesHelper.getInt(context, "lebian_module_base",
                    keyPrefix + "newui", -1);
            if (version == -1) {
                version = PreferencesHelper.getInt(context, "lebian_module_base",
                        keyPrefix + "defui", -1);
            }
            if (version == -1) {
                version = BaseUtil.getInstance(context).getApkVersionCodeOrMeta(sdkDir
                        + "new/ui/" + UI_JAR, true);
            }
            if (version == -1) {
                version = BaseUtil.getInstance(context).getApkVersionCodeOrMeta(sdkDir
                        + UI_JAR, true);
            }
        }
        return uiVersion = version;
    }

    public void setUIVer(int version) {
        this.uiVersion = version;
    }

    /**
     * Root of the staging area; each module lives in a "<module>/" subfolder below it.
     */
    public String getDownloadDir() {
        return sdkDir + "new/";
    }

    /**
     * Each of the four assets is written to "<name>.ext", checked as a zip and only then renamed
     * over the active jar. A missing asset or read error is logged and skipped, so the other jars
     * are still extracted.
     */
    protected void extractAssetJars() {
        String[] jars = {MUST_JAR, MAIN_JAR, VM_JAR, UI_JAR};
        String extTemp = ".ext";
        File f = new File(sdkDir);
        if (!f.exists()) {
            f.mkdirs();
        }
        for (String name : jars) {
            String fullName = sdkDir + name;
            try {
                InputStream is = context.getAssets().open(name);
                FileOutputStream fos = new FileOutputStream(fullName + extTemp);
                byte[] b = new byte[1024];
                int len;
                // read() returns -1 at end of stream, which ends the loop.
                while ((len = is.read(b)) > 0) {
                    fos.write(b, 0, len);
                }
                fos.flush();
                fos.close();
                is.close();
                File extRenameFile = new File(fullName + extTemp);
                try {
                    new ZipFile(extRenameFile).close(); // test whether the file is broken
                    File dest = new File(fullName);
                    // The old jar is removed first so the name is free for the rename.
                    dest.delete();
                    extRenameFile.renameTo(dest);
                } catch (Exception e) {
                    Logger.log("LBSMC", "invalid " + name);
                    e.printStackTrace();
                    extRenameFile.delete();
                }
            } catch (Exception e) {
                Logger.log("LBSMC", "extract jar failed: " + name);
                new File(fullName + extTemp).delete();
            }
        }
        // updateSdkInfo runs later on the handler's thread; when this is called on that thread,
        // the version fields still hold their old values on return.
        handler.post(new Runnable() {

            @Override
            public void run() {
                updateSdkInfo();
            }
        });
        // Refreshes the background images from the active ui jar, as installPendingJar does for a
        // staged one.
        if (hasUiJar()) {
            // delete old background images
            String dir = context.getApplicationInfo().dataDir + "/lebian/";
            File bgPath = new File(dir);
            BaseUtil.deleteBackgroundFiles(bgPath);
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                String sdcardDir = Environment.getExternalStorageDirectory().toString()
                        + "/Android/data/"
                        + context.getPackageName() + "/files/lebian/";
                bgPath = new File(sdcardDir);
                BaseUtil.deleteBackgroundFiles(bgPath);
            }

            // decompress the stage images
            BaseUtil.unzipBackgroundImages(sdkDir + UI_JAR, dir);
        }
    }

    /**
     * Reads versions straight from the jars and, when needed, records them as defaults. In the
     * base layout both directories are the same and forceUpdate is always true. In the newver
     * layout it skips when the two vm versions match or vmupdate is set; e.g. base vm 30 against
     * newver vm 25 with vmupdate false forces an update recording vm 25.
     */
    public void updateSdkInfo() {
        String sdkDirBaseVm = sdkDir;
        if (sdkDirBaseVm.endsWith(NEWVER_SDK_DIR)) {
            // Turns ".lebiansdk/newver/" back into ".lebiansdk/".
            sdkDirBaseVm = sdkDirBaseVm.substring(0, sdkDirBaseVm.indexOf(NEWVER_SDK_DIR));
        }
        vmVersion = -1;
        final BaseUtil baseUtil = BaseUtil.getInstance(context);
        if (new File(sdkDirBaseVm, VM_JAR).exists()) {
            vmVersion = baseUtil.getApkVersionCode(sdkDirBaseVm + VM_JAR);
        }
        int vmVersionOld = -1;
        boolean forceUpdate = !sdkDir.endsWith(NEWVER_SDK_DIR);
        if (new File(sdkDir, VM_JAR).exists()) {
            vmVersionOld = baseUtil.getApkVersionCode(sdkDir + VM_JAR);
        }
        // The empty branch leaves everything unchanged.
        if (sdkDir.endsWith(NEWVER_SDK_DIR) && (vmVersion == vmVersionOld ||
                PreferencesHelper.getBoolean(context, "lebian_module_base", "vmupdate",
                        false))) {
        } else {
            forceUpdate = true;
            vmVersion = vmVersionOld;
        }
        if (forceUpdate) {
            // Must, main and ui are always read from the base folder, even in the newver layout.
            mustVersion = mainVersion = uiVersion = -1;
            if (new File(sdkDirBaseVm, MUST_JAR).exists()) {
                mustVersion = baseUtil.getApkVersionCode(sdkDirBaseVm + MUST_JAR);
            }
            if (new File(sdkDirBaseVm, MAIN_JAR).exists()) {
                mainVersion = baseUtil.getApkVersionCode(sdkDirBaseVm + MAIN_JAR);
            }
            if (new File(sdkDirBaseVm, UI_JAR).exists()) {
                uiVersion = baseUtil.getApkVersionCode(sdkDirBaseVm + UI_JAR);
            }
            saveVersionInfo(true);
        }
    }

    /**
     * With def true the versions go to the "def*" keys; otherwise they go to the "new*" keys
     * together with the four flags.
     */
    protected void saveVersionInfo(boolean def) {
        String prefix = keyPrefix;
        if (def) {
            PreferencesHelper.putInt(context, "lebian_module_base",
                    prefix + "defmust", mustVersion);
            PreferencesHelper.putInt(context, "lebian_module_base",
                    prefix + "defmain", mainVersion);
            PreferencesHelper.putInt(context, "lebian_module_base",
                    prefix + "defvm", vmVersion);
            PreferencesHelper.putInt(context, "lebian_module_base",
                    prefix + "defui", uiVersion);
        } else {
            PreferencesHelper.putInt(context, "lebian_module_base",
                    prefix + "newmust", mustVersion);
            PreferencesHelper.putInt(context, "lebian_module_base",
                    prefix + "newmain", mainVersion);
            PreferencesHelper.putInt(context, "lebian_module_base",
                    prefix + "newvm", vmVersion);
            PreferencesHelper.putInt(context, "lebian_module_base",
                    prefix + "newui", uiVersion);
            PreferencesHelper.putInt(context, "lebian_module_base",
                    prefix + "mustflag", mustFlag);
            PreferencesHelper.putInt(context, "lebian_module_base",
                    prefix + "mainflag", mainFlag);
            PreferencesHelper.putInt(context, "lebian_module_base",
                    prefix + "vmflag", vmFlag);
            PreferencesHelper.putInt(context, "lebian_module_base",
                    prefix + "uiflag", uiFlag);
        }
        // save them to sdcard
        try {
            // The versions are also written to external storage, one per line in the order must,
            // main, vm, ui; any failure is only logged.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File sdcard = Environment.getExternalStorageDirectory();
                File info = new File(sdcard, externalDataDir + "/" + "sdkinfo_v2.txt");
                info.getParentFile().mkdirs();
                if (info.exists()) {
                    info.delete();
                }
                PrintWriter pw = new PrintWriter(new FileOutputStream(info));
                pw.println(mustVersion);
                pw.println(mainVersion);
                pw.println(vmVersion);
                pw.println(uiVersion);
                pw.flush();
                pw.close();
            }
        } catch (Exception e) {
            Logger.log("LBSMC", "save sdkinf to sdcard failed, main=" + mainVersion
                    + ", vm=" + vmVersion + ", ui=" + uiVersion);
        }
    }

    public boolean sdkExists() {
        // USE_REGENG defaults to true, in which case the vm jar is required too.
        if (GlobalSettingsHelper.getBoolean2(context, "USE_REGENG", true)) {
            return hasMainJar() && hasMustJar() && hasUiJar() && hasVmJar();
        } else {
            return hasMainJar() && hasMustJar() && hasUiJar();
        }
    }

    /**
     * On the vm, the intent names an action, package, component, a host-intent marker, the SDK
     * version and from=4; otherwise it is a plain explicit intent with from=1. Failures are only
     * logged.
     */
    public void startBase() {
        try {
            Logger.log("LBSMC", "start base");
            Intent intent;
            if (SdkGate.isRunningOnVm()) {
                intent = new Intent("com.galtenor.lbsdk.action.BaseService");
                intent.setPackage(context.getPackageName());
                intent.setComponent(new ComponentName(context, BaseService.class.getName()));
                intent.putExtra("extra.lbsdk.hostintent", true);
                intent.putExtra("sdkVersion", BuildInfo.SDK_VERSION);
                intent.putExtra("from", 4);
            } else {
                intent = new Intent(context, BaseService.class);
                intent.putExtra("from", 1);
            }
            ServiceLauncher.getInstance(context).startService(intent);
        } catch (Exception e) {
            Logger.log("LBSMC", "startBase e=" + e);
        }
    }

    /**
     * Does nothing unless all required jars exist. The data bundle replaces all extras, and the
     * service is named by a string, so no class reference is needed here.
     */
    public void startBg(Bundle data) {
        if (sdkExists()) {
            Logger.log("LBSMC", "start dns");
            try {
                Intent intent = new Intent("com.galtenor.open.action.gameverchk");
                intent.setComponent(new ComponentName(context, BGSERVICE_CLASS_NAME));
                if (data != null) {
                    intent.replaceExtras(data);
                }
                intent.setPackage(context.getPackageName());
                BaseUtil.startService(intent, context);
            } catch (Exception e) {
                Logger.log("LBSMC", "startBg e=" + e);
            }
        }
    }

    /**
     * "7" gives 7, while null or "abc" throws NumberFormatException and gives 0; the value stays
     * in memory until saveVersionInfo(false).
     */
    public void setVMFlag(String flag) {
        try {
            vmFlag = Integer.valueOf(flag);
        } catch (NumberFormatException e) {
            vmFlag = 0;
        }
    }

    public void setMainFlag(String flag) {
        try {
            mainFlag = Integer.valueOf(flag);
        } catch (NumberFormatException e) {
            mainFlag = 0;
        }
    }

    public void setMustFlag(String flag) {
        try {
            mustFlag = Integer.valueOf(flag);
        } catch (NumberFormatException e) {
            mustFlag = 0;
        }
    }

    public void setUIFlag(String flag) {
        try {
            uiFlag = Integer.valueOf(flag);
        } catch (NumberFormatException e) {
            uiFlag = 0;
        }
    }
}
