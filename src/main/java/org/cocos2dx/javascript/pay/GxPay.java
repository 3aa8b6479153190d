/*
 * Passes payment and sign-in results to the game's JavaScript by evaluating a call on its GxPay
 * object through the Cocos2d-x bridge, and gives the app's package id.
 */
package org.cocos2dx.javascript.pay;

import com.obrevik.babystory.BuildConfig;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class GxPay {
    // 支付结果回调到游戏 JS：1 成功，0 失败
    public static void DoPayBackJs(String result) {
        Cocos2dxJavascriptJavaBridge.evalString("GxPay.DoPayBackJs('" + result + "')");
    }

    // 用户信息（JS 对象字面量）回调到游戏 JS
    public static void DoUserBackJs(String user) {
        Cocos2dxJavascriptJavaBridge.evalString("GxPay.DoUserBackJs(" + user + ")");
    }

    public static String getPackage() {
        return BuildConfig.APPLICATION_ID;
    }
}
