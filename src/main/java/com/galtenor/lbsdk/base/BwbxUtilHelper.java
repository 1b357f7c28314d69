package com.galtenor.lbsdk.base;

import android.app.Application;
import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class BwbxUtilHelper {
    private static final String TAG = "BwbxUtilHelper";

    /**
     * 获取boolean类型变量值
     * @param context 上下文
     * @param name 变量名
     * @param def 默认值
     * @return 执行结果
     */
    public static boolean getBoolean(Context context, String name, boolean def) {
        try {
            Class<?> cls = Class.forName("com.galtenor.lbsdk.main.bwbx.BwbxUtil", false, BaseUtil.getAppClassLoader(context));
            Field field = cls.getDeclaredField(name);
            return field.getBoolean(null);
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * 获取int类型变量值
     * @param context 上下文
     * @param name 变量名
     * @param def 默认值
     * @return 执行结果
     */
    public static int getInt(Context context, String name, int def) {
        try {
            Class<?> cls = Class.forName("com.galtenor.lbsdk.main.bwbx.BwbxUtil", false, BaseUtil.getAppClassLoader(context));
            Field field = cls.getDeclaredField(name);
            return field.getInt(null);
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * 获取String类型变量值
     * @param context 上下文
     * @param name 变量名
     * @param def 默认值
     * @return 执行结果
     */
    public static String getString(Context context, String name, String def) {
        try {
            Class<?> cls = Class.forName("com.galtenor.lbsdk.main.bwbx.BwbxUtil", false, BaseUtil.getAppClassLoader(context));
            Field field = cls.getDeclaredField(name);
            return field.get(null).toString();
        } catch (Exception e) {
            return def;
        }
    }

    public static void init(Context context, Application app) {
        try {
            Class<?> cls = Class.forName("com.galtenor.lbsdk.main.bwbx.BwbxUtil", false, BaseUtil.getAppClassLoader(context));
            Method method = cls.getDeclaredMethod("init", Context.class, Application.class);
            method.setAccessible(true);
            method.invoke(null, context, app);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void userRetry(Context context) {
        try {
            Class<?> cls = Class.forName("com.galtenor.lbsdk.main.bwbx.BwbxUtil", false, BaseUtil.getAppClassLoader(context));
            Method method = cls.getDeclaredMethod("userRetry");
            method.setAccessible(true);
            method.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void userClick(Context context, int fromId, int toId) {
        try {
            Class<?> cls = Class.forName("com.galtenor.lbsdk.main.bwbx.BwbxUtil", false, BaseUtil.getAppClassLoader(context));
            Method method = cls.getDeclaredMethod("userClick", int.class, int.class);
            method.setAccessible(true);
            method.invoke(null, fromId, toId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void userDownload(Context context) {
        try {
            Class<?> cls = Class.forName("com.galtenor.lbsdk.main.bwbx.BwbxUtil", false, BaseUtil.getAppClassLoader(context));
            Method method = cls.getDeclaredMethod("userDownload");
            method.setAccessible(true);
            method.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void downloadAll(Context context, boolean showProgress) {
        try {
            Class<?> cls = Class.forName("com.galtenor.lbsdk.main.bwbx.BwbxUtil", false, BaseUtil.getAppClassLoader(context));
            Method method = cls.getDeclaredMethod("downloadAll", boolean.class);
            method.setAccessible(true);
            method.invoke(null, showProgress);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void userAction(Context context, int actionId, int itemClickId) {
        try {
            Class<?> cls = Class.forName("com.galtenor.lbsdk.main.bwbx.BwbxUtil", false, BaseUtil.getAppClassLoader(context));
            Method method = cls.getDeclaredMethod("userAction", Integer.TYPE, Integer.TYPE);
            method.setAccessible(true);
            method.invoke(null, actionId, itemClickId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void downloadFullRes(Context context) {
        try {
            Class<?> cls = Class.forName("com.galtenor.lbsdk.main.bwbx.BwbxUtil", false, BaseUtil.getAppClassLoader(context));
            Method method = cls.getDeclaredMethod("downloadFullRes", Context.class);
            method.setAccessible(true);
            method.invoke(null, context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void downloadFullRes(Context context, boolean explicit) {
        try {
            Class<?> cls = Class.forName("com.galtenor.lbsdk.main.bwbx.BwbxUtil", false, BaseUtil.getAppClassLoader(context));
            Method method = cls.getDeclaredMethod("downloadFullRes", Context.class, boolean.class);
            method.setAccessible(true);
            method.invoke(null, context, explicit);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void downloadAllControl(Context context, Boolean control) {
        try {
            Class<?> cls = Class.forName("com.galtenor.lbsdk.main.bwbx.BwbxUtil", false, BaseUtil.getAppClassLoader(context));
            Method method = cls.getDeclaredMethod("downloadAllControl", Context.class, boolean.class);
            method.setAccessible(true);
            method.invoke(null, context, control);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setResExtracting(Context context, boolean extracting) {
        try {
            Class<?> cls = Class.forName("com.galtenor.lbsdk.main.bwbx.BwbxUtil", false, BaseUtil.getAppClassLoader(context));
            Method method = cls.getDeclaredMethod("setResExtracting", boolean.class);
            method.setAccessible(true);
            method.invoke(null, extracting);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isDownloadFinished(Context context) {
        try {
            Class<?> cls = Class.forName("com.galtenor.lbsdk.main.bwbx.BwbxUtil", false, BaseUtil.getAppClassLoader(context));
            Method method = cls.getDeclaredMethod("isDownloadFinished", Context.class);
            method.setAccessible(true);
            return (boolean) method.invoke(null, context);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isTwloadFinished(Context context) {
        try {
            Class<?> cls = Class.forName("com.galtenor.lbsdk.main.bwbx.BwbxUtil", false, BaseUtil.getAppClassLoader(context));
            Method method = cls.getDeclaredMethod("isTwloadFinished", Context.class);
            method.setAccessible(true);
            return (boolean) method.invoke(null, context);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void showDownloadRemainingRes(Context context) {
        try {
            Class<?> cls = Class.forName("com.galtenor.lbsdk.main.bwbx.BwbxUtil", false, BaseUtil.getAppClassLoader(context));
            Method method = cls.getDeclaredMethod("showDownloadRemainingRes", Context.class);
            method.setAccessible(true);
            method.invoke(null, context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int singleFileDownload(Context context, String url) {
        try {
            Class<?> cls = Class.forName("com.galtenor.lbsdk.main.bwbx.BwbxUtil", false, BaseUtil.getAppClassLoader(context));
            Method method = cls.getDeclaredMethod("singleFileDownload", String.class);
            method.setAccessible(true);
            return (int) method.invoke(null, url);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public static void setShowProgressImmediately(Context context, boolean showImmediately) {
        try {
            Class<?> cls = Class.forName("com.galtenor.lbsdk.main.bwbx.BwbxUtil", false, BaseUtil.getAppClassLoader(context));
            Method method = cls.getDeclaredMethod("setShowProgressImmediately", boolean.class);
            method.setAccessible(true);
            method.invoke(null, showImmediately);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static long getCurrentDlSize(Context context) {
        try {
            Class<?> cls = Class.forName("com.galtenor.lbsdk.main.bwbx.BwbxUtil", false, BaseUtil.getAppClassLoader(context));
            Method method = cls.getDeclaredMethod("getCurrentDlSize");
            method.setAccessible(true);
            return (long) method.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public static long getTotalSize(Context context, boolean full) {
        try {
            Class<?> cls = Class.forName("com.galtenor.lbsdk.main.bwbx.BwbxUtil", false, BaseUtil.getAppClassLoader(context));
            Method method = cls.getDeclaredMethod("getTotalSize", boolean.class);
            method.setAccessible(true);
            return (long) method.invoke(null, full);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public static boolean isSmallPkg(Context context) {
        try {
            Class<?> cls = Class.forName("com.galtenor.lbsdk.main.bwbx.BwbxUtil", false, BaseUtil.getAppClassLoader(context));
            Method method = cls.getDeclaredMethod("isSmallPkg");
            method.setAccessible(true);
            return (boolean) method.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String getResCachePath(Context context) {
        try {
            Class<?> cls = Class.forName("com.galtenor.lbsdk.main.bwbx.BwbxUtil", false, BaseUtil.getAppClassLoader(context));
            Method method = cls.getDeclaredMethod("getCurrCachePath");
            method.setAccessible(true);
            return (String) method.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void setDownloadSpeed(Context context, int speed) {
        try {
            Class<?> cls = Class.forName("com.galtenor.lbsdk.main.bwbx.BwbxUtil", false, BaseUtil.getAppClassLoader(context));
            Method method = cls.getDeclaredMethod("setDownloadSpeed", int.class);
            method.setAccessible(true);
            method.invoke(null, speed);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
