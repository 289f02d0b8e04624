/*
 * Passes package and device information to the Cocos JavaScript layer and keeps two cached
 * identifiers, the OAID and a server-assigned device id, both held in memory and stored under
 * "app-data" in shared preferences. getDeviceId(callback) answers from the cache, or starts a
 * chain: getOAID uses the cached OAID or asks the MSA SDK, then sendDeviceInfo posts the
 * identifiers, and a positive number in the response becomes the stored device id and is passed to
 * the callback. Every reply to JavaScript is posted to AdActivity's GL thread as callback('data').
 * initContext must be called first, because every method reads the static context.
 */
package com.game.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.android.util.AndroidUtil;
import com.android.util.SharedPreferenceUtil;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.game.ad.AdActivity;
import com.njbinglong.kxdfk.R;

import java.io.IOException;

import net.security.device.api.SecurityDevice;
import net.security.device.api.SecurityToken;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

public class AppUtil {
    private static String TAG = "AppUtil";
    private static Context context;
    /**
     * An empty string means the OAID is not known yet; getOaidCache turns null into "".
     */
    private static String oaidCache = "";
    /**
     * Stays null until it is loaded from preferences or set from a server response.
     */
    private static Long deviceId;

    /**
     * A positive in-memory value wins; otherwise it reads the preference, and a non-numeric stored
     * string throws NumberFormatException to the caller. It returns null when nothing has been
     * stored.
     */
    public static Long getDeviceId() {
        if(deviceId != null && deviceId > 0) {
            return deviceId;
        }
        String did = SharedPreferenceUtil.get(context, "app-data", "deviceId", "");
        if(did != null && !did.isEmpty()) {
            deviceId = Long.parseLong(did);
        }
        return deviceId;
    }

    /**
     * Memory and preferences are updated together, so a later process start reads the same id
     * back.
     */
    public static void setDeviceId(long did) {
        deviceId = did;
        SharedPreferenceUtil.set(context, "app-data", "deviceId", Long.toString(did));
    }

    public static void initContext(Context _context) {
        context = _context;
    }


    /**
     * The label resource id is resolved on the calling thread, but the string lookup and the
     * JavaScript call run on the GL thread. This method, like the other synchronized ones, shares
     * the AppUtil.class lock.
     */
    public static synchronized void getAppName(String callback) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            AdActivity.getmContext().runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    String name = context.getResources().getString(labelRes);
                    Cocos2dxJavascriptJavaBridge.evalString(callback + "('" + name + "')");
                }
            });
        }catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public static synchronized void getVersionName(String callback) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            AdActivity.getmContext().runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxJavascriptJavaBridge.evalString(callback + "('" + packageInfo.versionName + "')");
                }
            });
        }catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public static synchronized void getVersionCode(String callback) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            AdActivity.getmContext().runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    // The int version code is concatenated as text, so 12 reaches JavaScript as
                    // callback('12').
                    Cocos2dxJavascriptJavaBridge.evalString(callback + "('" + packageInfo.versionCode + "')");
                }
            });
        }catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    // 获取包名
    public static synchronized void getPackageName(String callback) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            sendResponseToCocos(callback, packageInfo.packageName);
        }catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Registers the device with the server. A response body such as " 4521\n" is trimmed and
     * parsed to 4521, stored, and sent to the callback. A non-numeric or non-positive body stores
     * nothing and calls nothing. A null callback only stores the id, and a network failure is only
     * logged.
     */
    private static void sendDeviceInfo(String oaid, String callback) {
        try {
            Long deviceId = getDeviceId();
            String deviceIdStr = "";
            if (deviceId != null && deviceId > 0) {
                deviceIdStr = Long.toString(deviceId);
            }
            String androidId = AndroidUtil.getAndroidID(context);
            String imei = AndroidUtil.getIMEI(context);
            String imsi = AndroidUtil.getIMSI(context);
            // The URL and platform come from string resources, not from the values passed to
            // AppTrackUtil or ReportUtil.
            String deviceReportUrl = context.getResources().getString(R.string.deviceReportUrl);
            String platform = context.getResources().getString(R.string.platform);

            OkHttpClient okHttpClient = new OkHttpClient();
            RequestBody requestBody = new FormBody.Builder()
                    .add("oaid", oaid == null ? "" : oaid)
                    .add("androidId", androidId)
                    .add("imei", imei)
                    .add("imsi", imsi)
                    .add("deviceFrom", platform)
                    .add("deviceId", deviceIdStr)
                    .build();

            Request request = new Request.Builder()
                    .url(deviceReportUrl)
                    .post(requestBody)
                    .build();

            Call call = okHttpClient.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d(TAG, "onFailure");
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String result = response.body().string();
                    try {
                        long did = Long.parseLong(result.trim());
                        if(did > 0) {
                            setDeviceId(did);
                            if(callback != null) {
                                sendResponseToCocos(callback, Long.toString(did));
                            }
                        }
                    }catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    Log.d(TAG, "onResponse");
                }
            });
        }catch (Throwable exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Checks memory first, then preferences, and never returns null, even after OnSupport has set
     * oaidCache to null.
     */
    public static String getOaidCache() {
        if(oaidCache != null && !oaidCache.isEmpty()) {
            return oaidCache;
        }

        String oaid = SharedPreferenceUtil.get(context, "app-data", "oaid", "");
        if(oaid != null && !oaid.isEmpty()) {
            oaidCache = oaid;
        }
        if(oaidCache == null) {
            oaidCache = "";
        }
        return oaidCache;
    }

    /**
     * A cached OAID skips the SDK entirely. Otherwise every branch of the listener ends in
     * sendDeviceInfo, so the device is still registered without an OAID.
     */
    public static void getOAID(String callback) {
        String cacheOaid = getOaidCache();
        if(cacheOaid != null && !cacheOaid.isEmpty()) {
            sendDeviceInfo(cacheOaid, callback);
            return;
        }
        int ret = MdidSdkHelper.InitSdk(context, true, new IIdentifierListener() {
            @Override
            public void OnSupport(boolean isSupport, IdSupplier _supplier) {
                if (_supplier == null) {
                    sendDeviceInfo(null, callback);
                    return;
                }
                if(!_supplier.isSupported()) {
                    sendDeviceInfo(null, callback);
                    return;
                }
                String oaid = _supplier.getOAID();
                // The cache is assigned even for a null or empty OAID; only a non-empty value is
                // persisted.
                oaidCache = oaid;
                if(oaid != null && !oaid.isEmpty()) {
                    SharedPreferenceUtil.set(context, "app-data", "oaid", oaid);
                    Log.i(TAG, "OnSupport: oaid写入缓存成功: " + oaid);
                }
                sendDeviceInfo(oaid, callback);
                Log.i(TAG, "OAID=" + oaid);
            }
        });

        // The SDK return code is only logged and does not change what this method does.
        if (ret == 1008612) {
            Log.i(TAG, "获取OAID：不支持的设备");
        } else if (ret == 1008613) {
            Log.i(TAG, "获取OAID：加载配置文件出错");
        } else if (ret == 1008611) {
            Log.i(TAG, "获取OAID：不支持的设备厂商");
        } else if (ret == 1008614) {
            Log.i(TAG, "获取OAID：获取接口是异步的，结果会在回调中返回，回调执行的回调可能在工作线程");
        } else if (ret == 1008615) {
            Log.i(TAG, "获取OAID：反射调用出错");
        } else {
            Log.i(TAG, "获取OAID：获取成功");
        }
    }

    /**
     * A cached positive id is answered at once. Otherwise the callback is reached only from
     * sendDeviceInfo's response handler, and only if the server returns a positive id.
     */
    public static void getDeviceId(String callback) {
        Long did = getDeviceId();
        if(did != null && did > 0) {
            sendResponseToCocos(callback, Long.toString(did));
        } else {
            getOAID(callback);
        }
    }

    /**
     * With no id yet, registration starts with a null callback and is not awaited, so the first
     * token reply may carry no deviceId.
     */
    public static synchronized void getDeviceToken(String callback) {
        Long did = getDeviceId();
        if(did == null || did <= 0) {
            getOAID(null);
        }
        try {
            SecurityDevice device = SecurityDevice.getInstance();
            SecurityToken securityToken = device.getDeviceToken();
            if(securityToken != null) {
                // Code 10000 is logged as received. Both branches send the same payload, and -1 or
                // -2 mark a null token object or an exception.
                if (10000 == securityToken.code) {
                    Log.d("AliyunDevice", "AliyunDevice token received");
                    sendGetTokenResponseToCocos(callback, securityToken.code, securityToken.token);
                } else {
                    sendGetTokenResponseToCocos(callback, securityToken.code, securityToken.token);
                    Log.e("AliyunDevice", "AliyunDevice getDeviceToken error, code: " + securityToken.code);
                }
            } else {
                sendGetTokenResponseToCocos(callback, -1, "null");
                Log.e("AliyunDevice", "AliyunDevice getDeviceToken is null.");
            }
        } catch (Exception exception) {
            sendGetTokenResponseToCocos(callback, -2, "error");
            exception.printStackTrace();
        }
    }

    /**
     * A null device id leaves the "deviceId" key out, because org.json's put removes a name whose
     * value is null.
     */
    public static void sendGetTokenResponseToCocos(String callback, int code, String token) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", code);
            jsonObject.put("token", token);
            jsonObject.put("deviceId", getDeviceId());
        }catch (Exception exception) {
            exception.printStackTrace();
        }
        sendResponseToCocos(callback, jsonObject.toString());

    }

    /**
     * The data is wrapped in single quotes, so a JSON payload with double quotes passes as one
     * string argument. A failure while posting to the GL thread is caught here.
     */
    public static void sendResponseToCocos(String callback, String data) {
        try {
            AdActivity.getmContext().runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxJavascriptJavaBridge.evalString(callback + "('" + data + "')");
                }
            });
        }catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
