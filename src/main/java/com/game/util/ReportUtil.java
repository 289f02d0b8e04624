/*
 * Posts ad load failure records to the URL given to init. Each record is tagged with a per-process
 * start id, the cached device id and the platform. The send is asynchronous, and the response body
 * is only logged.
 */
package com.game.util;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ReportUtil {
    private static String TAG = "ReportUtil";
    /**
     * Taken from the clock when the class is initialized, so all reports from one process share it
     * and separate one run from another.
     */
    public static final long startId = System.currentTimeMillis();
    /**
     * Stays empty until init runs; building a request with an empty URL throws, and the outer
     * handler catches it.
     */
    private static String reportUrl = "";
    private static String platform = "";

    public static void init(String _reportUrl, String _platform) {
        reportUrl = _reportUrl;
        platform = _platform;
    }

    public static void reportAdError(int adType, int code, String message, String remark) {
        try {
            Long deviceId = AppUtil.getDeviceId();
            // A missing device id is sent as "0" rather than left out.
            if(deviceId == null) {
                deviceId = 0L;
            }
            OkHttpClient okHttpClient = new OkHttpClient();
            RequestBody requestBody = new FormBody.Builder()
                    .add("adType", Integer.toString(adType))
                    .add("startId", Long.toString(startId))
                    .add("deviceId", Long.toString(deviceId))
                    .add("platform", platform)
                    .add("errorCode", Integer.toString(code))
                    .add("errorMessage", message)
                    .add("remark", remark)
                    .build();

            Request request = new Request.Builder()
                    .url(reportUrl)
                    .post(requestBody)
                    .build();

            Call call = okHttpClient.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d(TAG, "广告加载失败记录上传失败");
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read to log the server's reply; the value is not otherwise used.
                    String result = response.body().string();
                    Log.d(TAG, "广告加载失败记录上传返回: " + result);
                }
            });

        } catch (Throwable exception) {
            // Every failure before enqueue, including failures from getDeviceId, is printed and
            // swallowed.
            exception.printStackTrace();
        }
    }
}
