/*
 * Forwards requests to an Application object found by reflection as
 * com.galtenor.kxqp.platform.ApplicationProxy. Each request calls that object's call(int,
 * Object[]) method with a numeric command and an argument array, then casts the returned Object to
 * the expected type. The proxy application is looked up once and kept in a static field. A
 * protocol version is fetched once with command 0 and cached. Many public methods compare that
 * version to choose a newer command that takes a uid, fall back to an older command without one,
 * or do nothing. Wrong-typed results become fallbacks such as -1111, null, false or an empty
 * collection.
 */
package com.galtenor.kxqp.launcher;

import android.accounts.Account;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RemoteServiceProxy {
    private static final String TAG = RemoteServiceProxy.class.getSimpleName();
    private static RemoteServiceProxy INSTANCE = null;
    private static Application application = null;
    private Context context;
    /**
     * Integer.MAX_VALUE marks "not fetched yet". If command 0 yields no Integer, the field keeps
     * this value, so each later call asks again and every check such as >= 2 or >= 3 passes.
     */
    private int remoteVersion = Integer.MAX_VALUE;

    public static RemoteServiceProxy getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new RemoteServiceProxy();
        }
        return INSTANCE;
    }

    // Invokes call(int, Object[]) on the proxy application by reflection
    private Object callRemote(int cmd, Object[] datas) {
        // Returns null when the proxy application cannot be loaded. Any exception from reflection
        // or from the remote method is rethrown unchecked, so public methods that use callRemote
        // directly can throw to their callers.
        Object resultObj = null;
        Application application = getApplication();
        Class[] parameterTypes = {int.class, Object[].class};
        Object[] parameters = {cmd, datas};
        try {
            if (application != null) {
                resultObj = invokeMethod(application, "call", parameterTypes, parameters);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return resultObj;
    }

    /**
     * Searches only methods declared on the object's runtime class, not inherited ones. A missing
     * method or an access failure is printed and yields null, while an exception thrown inside the
     * invoked method surfaces as InvocationTargetException.
     */
    private static Object invokeMethod(Object object, String methodName, Class[] parameterTypes, Object[] parameters) throws InvocationTargetException {
        Object result = null;
        if (object != null) {
            Class<?> clazz = object.getClass();
            try {
                Method method = clazz.getDeclaredMethod(methodName, parameterTypes);
                // Lets non-public methods be invoked as well.
                method.setAccessible(true);
                result = method.invoke(object, parameters);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Behaves like callRemote, but every exception is printed and turned into a null result, for
     * commands whose failure the caller tolerates.
     */
    private Object callRemoteSafely(int cmd, Object[] datas) {
        Object resultObj = null;
        try {
            resultObj = callRemote(cmd, datas);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultObj;
    }

    private Application getApplication() {
        // The cache is static and shared by all instances. If loading fails the field stays null,
        // and the lookup is retried on the next call.
        if (application == null) {
            try {
                Class<?> betweenApplication = Class.forName("com.galtenor.kxqp.platform.ApplicationProxy");
                Method method = betweenApplication.getDeclaredMethod("getInstance");
                // getInstance is a static method, so it is invoked with a null receiver.
                application = (Application) method.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return application;
    }

    private int getRemoteVersion() {
        if (remoteVersion == Integer.MAX_VALUE) {
            Object obj = callRemoteSafely(0, new Object[]{});
            if (obj instanceof Integer) {
                remoteVersion = (int) obj;
            }
        }
        return remoteVersion;
    }

    public int getIntPair(int key, int defValue) {
        // -1111 comes back when the remote version is below 2 or the result is not an Integer.
        int result = -1111;
        if (getRemoteVersion() >= 2) {
            Object obj = callRemote(30, new Object[]{key, defValue});
            if (obj instanceof Integer) {
                result = (int) obj;
            }
        }
        return result;
    }

    public int setIntentResult(int resultCode, Intent intent) {
        Object result;
        // From version 2, command 28 carries the result code. Older versions get command 10 with
        // only the intent, so resultCode is dropped there.
        if (getRemoteVersion() >= 2) {
            result = callRemote(28, new Object[]{resultCode, intent});
        } else {
            result = callRemote(10, new Object[]{intent});
        }
        if (result instanceof Integer) {
            return (int) result;
        }
        return -1111;
    }

    public PackageInfo getPackageInfo(int uid, String packageName, int flags) {
        PackageInfo packageInfo = null;
        if (getRemoteVersion() >= 2) {
            Object obj = callRemote(23, new Object[]{uid, packageName, flags});
            if (obj instanceof PackageInfo) {
                packageInfo = (PackageInfo) obj;
            }
        } else {
            Object obj = callRemote(4, new Object[]{packageName, flags});
            if (obj instanceof PackageInfo) {
                packageInfo = (PackageInfo) obj;
            }
        }
        return packageInfo;
    }

    public PackageInfo getPackageInfo(String packageName, int flags) {
        // Pins uid 0. Below version 2 the uid is not sent at all, because command 4 carries only
        // the package name and flags.
        return getPackageInfo(0, packageName, flags);
    }

    public CharSequence getResolveLabel(int uid, ResolveInfo info) {
        // No version check here, and a remote failure throws through callRemote.
        Object obj = callRemote(32, new Object[]{uid, info});
        if (obj instanceof CharSequence) {
            return (CharSequence) obj;
        }
        return null;
    }

    public final HashMap<String, ArrayList<Account>> getAccounts(int uid, String type, String clsName) {
        Object obj = callRemote(84, new Object[]{uid, type, clsName});
        if (obj instanceof HashMap) {
            return (HashMap<String, ArrayList<Account>>) obj;
        }
        return null;
    }

    public List<ResolveInfo> queryIntentActivities(Context context, int flags, Intent intent) {
        // Uses callRemoteSafely, so a failure yields an empty list instead of throwing. The intent
        // must be non-null because resolveType is called on it before the request is built.
        Object obj = callRemoteSafely(31, new Object[]{flags, intent, intent.resolveType(context), PackageManager.MATCH_ALL});
        if (obj instanceof List<?>) {
            return (List) obj;
        } else {
            return new ArrayList<ResolveInfo>(0);
        }
    }

    public void stopProcess(int uid) {
        if (getRemoteVersion() >= 2) {
            callRemote(22, new Object[]{uid});
        }
    }

    public void setIntentFilter(int uid, Intent intent, List<String> pkgNames) {
        if (getRemoteVersion() >= 2) {
            callRemote(27, new Object[]{uid, intent, pkgNames});
        } else {
            callRemote(9, new Object[]{intent, pkgNames});
        }
    }

    public void setPackageState(int uid, String pkgName) {
        if (getRemoteVersion() >= 3) {
            callRemote(44, new Object[]{uid, pkgName});
        }
    }

    public void sendBroadcastIntent(int uid, String intent, int uid2, Intent intent2) {
        if (getRemoteVersion() >= 3) {
            callRemote(54, new Object[]{uid, intent, uid2, intent2});
        }
    }

    /**
     * The app argument is not used; onCreate runs on the proxy application that getApplication
     * returns.
     */
    public void callOnCreate(Application app) {
        Application proxyApplication = getApplication();
        if (proxyApplication != null) {
            proxyApplication.onCreate();
        }
    }

    /**
     * Keeps plugApp in the context field, then calls attachBaseContext(Context) on the proxy
     * application with mainApp. Any failure, including an exception thrown by that method, is
     * printed and swallowed.
     */
    public void attachProxyContext(Application plugApp, Context mainApp) {
        context = plugApp;
        Application proxyApplication = getApplication();
        if (proxyApplication != null) {
            try {
                Class[] parameterTypes = new Class[]{Context.class};
                Object[] parameters = new Object[]{mainApp};

                invokeMethod(proxyApplication, "attachBaseContext", parameterTypes, parameters);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public void addIntentFilter(Intent intent, List<String> pkgNames) {
        setIntentFilter(0, intent, pkgNames);
    }

    public void bindRemoteService(ServiceConnection conn) {
        callRemoteSafely(2, new Object[]{conn});
    }

    public boolean queryFlag(int uid, String packageName, long version, boolean state) {
        boolean isQuery = false;
        if (getRemoteVersion() >= 3) {
            Object obj = callRemote(53, new Object[]{uid, packageName, version, state});
            if (obj instanceof Boolean) {
                isQuery = (boolean) obj;
            }
        }
        return isQuery;
    }

    public int getPackageFlag(int uid, String packageName, int defPlugState) {
        int plugState = -1111;
        if (getRemoteVersion() >= 2) {
            Object obj = callRemote(24, new Object[]{uid, packageName, defPlugState});
            if (obj instanceof Integer) {
                plugState = (int) obj;
            }
        } else {
            Object obj = callRemote(5, new Object[]{packageName, defPlugState});
            if (obj instanceof Integer) {
                plugState = (int) obj;
            }
        }
        return plugState;
    }

    public Drawable getResolveIcon(int uid, ResolveInfo info) {
        Object appResult = callRemote(33, new Object[]{uid, info});
        if (appResult instanceof Drawable) {
            return (Drawable) appResult;
        }
        return null;
    }

    public List<ActivityManager.RunningAppProcessInfo> getRunningProcesses(int uid) {
        if (getRemoteVersion() < 3) {
        }
        // A result that is not a List becomes an empty list.
        Object obj = callRemote(40, new Object[]{uid});
        if (obj instanceof List<?>) {
            return (List) obj;
        } else {
            return new ArrayList<ActivityManager.RunningAppProcessInfo>(0);
        }
    }

    public boolean isRemoteReady() {
        boolean remoteReady = false;
        // Sends a null argument array, and any failure or non-Boolean result counts as not ready.
        Object obj = callRemoteSafely(1, null);
        if (obj instanceof Boolean) {
            remoteReady = (boolean) obj;
        }
        return remoteReady;
    }

    public boolean checkPackageFlag(int uid, String pkgName, long versionCode, boolean pluginState) {
        // Sent without a version check; a non-Boolean result gives false.
        Object resultObj = callRemote(89, new Object[]{uid, pkgName, versionCode, pluginState});
        if (resultObj instanceof Boolean) {
            return (boolean) resultObj;
        }
        return false;
    }

    public SparseArray<HashMap> getPackageMap(int userId) {
        if (getRemoteVersion() >= 3) {
            Object obj = callRemote(41, new Object[]{userId});
            if (obj instanceof SparseArray) {
                return (SparseArray<HashMap>) obj;
            }
        }
        // Versions below 3 and results that are not a SparseArray both yield an empty SparseArray.
        return new SparseArray<HashMap>(0);
    }

    public void shutdown() {
        callRemoteSafely(8, null);
    }

    public void setPackageValue(int uid, String packageName, int defPlugState) {
        if (getRemoteVersion() >= 2) {
            callRemote(25, new Object[]{uid, packageName, defPlugState});
        } else {
            callRemote(6, new Object[]{packageName, defPlugState});
        }
    }


    public List<Integer> getUidList() {
        if (getRemoteVersion() >= 2) {
            Object obj = callRemote(20, null);
            if (obj instanceof List) {
                return (List) obj;
            }
        }
        // The fallback holds a single 0, so callers always receive at least one uid.
        List<Integer> result = new ArrayList<Integer>();
        result.add(0);
        return result;
    }

    public int getRemoteState() {
        if (getRemoteVersion() >= 2) {
            Object obj = callRemote(21, null);
            if (obj instanceof Integer) {
                return (int) obj;
            }
        }
        return -1111;
    }
}
