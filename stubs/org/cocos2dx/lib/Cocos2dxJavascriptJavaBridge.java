// Stand-in for the Cocos2d-x engine's JS bridge; the engine is not here, so each script
// the app hands to the game's JS is logged under the tag "Cocos2dxJs".
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    /**
     * Returns nothing, unlike the engine's native evalString, which runs the script and returns an
     * int.
     */
    public static void evalString(String script) {
        Log.i("Cocos2dxJs", script);
    }
}
