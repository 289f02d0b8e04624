// Stand-in for the Cocos2d-x engine's JS bridge (the engine is not part of this project).
// There is no JS engine here: the script it would evaluate is logged under the tag "evalString",
// so a run or a test reads what went back to JS.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {

    public static void evalString(String script) {
        Log.i("evalString", script);
    }
}
