/*
 * Cocos2d-x activity that also keeps itself in a static field, so code outside it can reach the
 * live activity.
 */
package com.game.ad;

import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The launcher activity that hosts the game. getmContext gives the running one to the JS bridge
 * helpers, which answer JS through its GL thread.
 */
public class AdActivity extends Cocos2dxActivity {
    private static AdActivity mContext;

    public static AdActivity getmContext() {
        return mContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate. The field is null until the first onCreate, and each
        // re-created activity replaces it.
        mContext = this;
    }
}
