/*
 * Application start-up, run before any activity. It makes a fresh launch id, then hands the
 * application and the platform and URL strings from resources to AppUtil, AppTrackUtil and
 * ReportUtil.
 */
package com.game.ad;

import android.app.Application;

import com.game.ad.util.AppTrackUtil;
import com.game.util.AppUtil;
import com.game.util.ReportUtil;
import com.njbinglong.kxdfk.R;

import java.util.UUID;

public class App extends Application {
    /**
     * New on every launch, so the tracking records of one launch can be told apart from another's.
     */
    public static String LAUNCH_UUID;

    @Override
    public void onCreate() {
        super.onCreate();
        LAUNCH_UUID = UUID.randomUUID().toString();
        // Read once and given to both tracking and reporting, so both send the same platform value
        // ("android" in the tests).
        String platform = getString(R.string.platform);
        AppUtil.initContext(this);
        AppTrackUtil.init(this, getString(R.string.appTrackUrl), platform);
        ReportUtil.init(getString(R.string.reportUrl), platform);
    }
}
