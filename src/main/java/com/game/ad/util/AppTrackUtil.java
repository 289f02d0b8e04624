/*
 * Sends one tracking POST per recordData call to the URL given to init. The form carries the
 * launch UUID, device identifiers, app version, the cached device id, a status code, a remark and
 * a player id. The player id is kept in a static field and stored under "app-data" in shared
 * preferences, so a later call with no pid reuses the last one. init has to run first, because
 * recordData reads the context, URL and platform from the fields it sets. The request is sent
 * asynchronously, and any exception while building it is caught and printed, so the caller never
 * sees a failure.
 */
package com.game.ad.util;

import android.content.Context;
import android.util.Log;

import com.android.util.AndroidUtil;
import com.android.util.SharedPreferenceUtil;
import com.game.ad.App;
import com.game.util.AppUtil;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AppTrackUtil {
    private static String TAG = "AppTrackUtil";
    private static String appTrackUrl;
    private static Context context;
    private static String platform;
    private static long playerId;

    /**
     * Holds the last id that recordData parsed, and stays 0 until one parses successfully.
     */
    public static long getPlayerId() {
        return playerId;
    }

    public static String getPlatform() {
        return platform;
    }

    /**
     * Stores the values that each later recordData call reads; nothing is validated here.
     */
    public static void init(Context _context, String _appTrackUrl, String _platform) {
        context = _context;
        appTrackUrl = _appTrackUrl;
        platform = _platform;
    }

    public static void recordData(int status, String remark, String pid) {
        try {
            Log.i(TAG, "recordData: appTrackUrl=" + appTrackUrl + ", status=" + status);
            String launchUuid = App.LAUNCH_UUID;
            String oaid = AppUtil.getOaidCache();
            String imei = AndroidUtil.getIMEI(context);
            String androidId = AndroidUtil.getAndroidID(context);
            String imsi = AndroidUtil.getIMSI(context);
            String version = AndroidUtil.getVersionName(context);
            Long deviceId = AppUtil.getDeviceId();
            // A missing or non-positive device id becomes an empty string, so the form field still
            // gets a string value.
            String deviceIdStr = "";
            if (deviceId != null && deviceId > 0) {
                deviceIdStr = Long.toString(deviceId);
            }

            if (remark == null) {
                remark = "";
            }
            // 没有传进来的话就从缓存取
            if(pid == null) {
                pid = "";
            }
            // An explicit pid wins: "123" sets playerId to 123 and persists it, while "abc" fails
            // to parse, updates neither, but is still sent as given.
            if(pid != null && !pid.isEmpty()) {
                try {
                    playerId = Long.parseLong(pid);
                    SharedPreferenceUtil.set(context, "app-data", "playerId", pid);
                }catch (Exception e) {
                }
            } else {
                // With no pid, the last stored id is both parsed into playerId and sent in the
                // form.
                pid = SharedPreferenceUtil.get(context, "app-data", "playerId", "");
                if(pid != null && !pid.isEmpty()) {
                    try {
                        playerId = Long.parseLong(pid);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            OkHttpClient okHttpClient = new OkHttpClient();
            RequestBody requestBody = new FormBody.Builder()
                    .add("launchUuid", launchUuid)
                    .add("oaid", oaid)
                    .add("imei", imei)
                    .add("androidId", androidId)
                    .add("imsi", imsi)
                    .add("version", version)
                    .add("deviceId", deviceIdStr)
                    .add("remark", remark)
                    .add("playerId", pid)
                    .add("status", Integer.toString(status))
                    .add("platform", platform)
                    .build();

            Request request = new Request.Builder()
                    .url(appTrackUrl)
                    .post(requestBody)
                    .build();

            Call call = okHttpClient.newCall(request);
            // The callback runs off the calling thread; the response body is ignored and only
            // closed, so its connection is released.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d(TAG, "recordData onFailure");
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Log.d(TAG, "recordData onResponse");
                    response.close();
                }
            });

        } catch (Throwable exception) {
            // Catches every Throwable, including failures from the identifier lookups and the
            // request builder.
            exception.printStackTrace();
        }
    }
}
