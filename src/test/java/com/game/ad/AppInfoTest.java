/*
 * Robolectric tests that start the app as a phone would, then check that each AppUtil info call
 * answers JS with the callback name applied to a quoted value. The JS bridge here only logs each
 * script under "evalString", and runOnGLThread runs at once, so replies() can read the answer
 * right after a synchronous call.
 */
package com.game.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import com.game.ad.util.AppTrackUtil;
import com.game.util.AppUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The start and the app-info calls, answered to JS through the running activity. */
@RunWith(RobolectricTestRunner.class)
public class AppInfoTest {
    private Activity activity;

    @Before
    public void start() throws Exception {
        // Runs before each test, so AdActivity's static field is set before any bridge call needs
        // it.
        activity = AppLauncher.launch();
    }

    /** What went back to JS, in order. */
    static List<String> replies() {
        List<String> scripts = new ArrayList<>();
        // Robolectric clears ShadowLog between tests, so this list holds only the current test's
        // replies.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("evalString")) {
            scripts.add(item.msg);
        }
        return scripts;
    }

    @Test
    public void startsTheAppAndItsLauncherFromTheManifest() {
        assertSame(App.class, RuntimeEnvironment.getApplication().getClass());
        assertNotNull(App.LAUNCH_UUID);
        // The activity that launch built is the one the bridge helpers will answer through.
        assertSame(activity, AdActivity.getmContext());
        assertEquals("android", AppTrackUtil.getPlatform());
    }

    @Test
    public void getAppNameAnswersTheLabel() {
        AppUtil.getAppName("cb");
        // The app's label comes back as a quoted string wrapped in the callback: cb('kxdfk').
        assertEquals(List.of("cb('kxdfk')"), replies());
    }

    @Test
    public void getVersionNameAnswersTheManifestsVersionName() {
        AppUtil.getVersionName("cb");
        assertEquals(List.of("cb('1.0.0')"), replies());
    }

    @Test
    public void getVersionCodeAnswersTheManifestsVersionCode() {
        AppUtil.getVersionCode("cb");
        // The numeric version code is still answered as a quoted string, '1'.
        assertEquals(List.of("cb('1')"), replies());
    }

    @Test
    public void getPackageNameAnswersThePackage() {
        AppUtil.getPackageName("cb");
        assertEquals(List.of("cb('com.njbinglong.kxdfk')"), replies());
    }
}
