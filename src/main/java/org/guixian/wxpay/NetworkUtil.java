/*
 * Fetches a URL on a new thread and posts the body back to a Handler, so callers get the answer on
 * the handler's thread. When the wxapi.host property is set, WeChat API URLs go to that host
 * instead.
 */
package org.guixian.wxpay;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.net.URL;
import java.util.Scanner;

public class NetworkUtil {
    private static final String WX_API = "https://api.weixin.qq.com";

    // 后台线程 GET url，结果以 what 消息交给 handler，正文在 "result"
    public static void sendWxAPI(final Handler handler, final String url, final int what) {
        new Thread() {
            public void run() {
                String host = System.getProperty("wxapi.host");
                try {
                    // 微信返回的 JSON 不带 charset，按 ISO-8859-1 读，昵称由 WXEntryActivity 还原
                    String body = new Scanner(new URL(host == null ? url : url.replace(WX_API, host)).openStream(), "ISO-8859-1")
                            .useDelimiter("\\A").next();
                    Message msg = handler.obtainMessage(what);
                    Bundle data = new Bundle();
                    data.putString("result", body);
                    msg.setData(data);
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    // On failure no message is sent, so the handler never hears about this
                    // request.
                    Log.e("NetworkUtil", "sendWxAPI " + what + ": " + e);
                }
            }
        }.start();
    }
}
