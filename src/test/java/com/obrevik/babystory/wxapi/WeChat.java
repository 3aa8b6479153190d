/*
 * Acts as WeChat in tests. A request or response is packed into an intent with the sender fields
 * and checksum the entry activity expects, and the target activity is run through its lifecycle.
 * Results are read back from the dialog it leads to or from the log. Because the app answers on
 * other threads, reading the log polls the main looper until something appears.
 */
package com.obrevik.babystory.wxapi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.obrevik.babystory.ShowMsgActivity;
import com.tencent.mm.opensdk.channel.a.b;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Plays WeChat: starts an entry activity with the intent WeChat sends it a request or response in. */
class WeChat {
    static <T extends Activity> T start(Class<T> activity, Object reqOrResp) throws Exception {
        Bundle extras = new Bundle();
        // Every SDK request and response type has toBundle(Bundle); calling it reflectively lets
        // one method serve them all.
        reqOrResp.getClass().getMethod("toBundle", Bundle.class).invoke(reqOrResp, extras);
        String content = "wechat";
        int sdkVersion = 0x28000000;
        // The checksum is computed from the same content, version and package as the other extras,
        // so changing one of those means changing its argument too.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), activity).putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", sdkVersion)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", b.a(content, sdkVersion, "com.tencent.mm"));
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** Starts ShowMsgActivity as Android does when from asks for it; the dialog it shows. */
    static ShadowAlertDialog showMsg(Activity from) {
        // Robolectric only records startActivity, so the intent the entry activity sent is
        // replayed into ShowMsgActivity here.
        Robolectric.buildActivity(ShowMsgActivity.class, shadowOf(from).getNextStartedActivity()).setup();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** What is logged under tag, idling the main looper until there is some, 10 s at most. */
    static List<String> logged(String tag) throws InterruptedException {
        List<String> lines = new ArrayList<>();
        // Stops at the first round that finds lines, so callers get what was logged by then; if
        // nothing appears, it returns an empty list after about 500 × 20 ms.
        for (int i = 0; i < 500 && lines.isEmpty(); i++) {
            // Idling runs messages posted to the main looper from other threads, such as
            // NetworkUtil's results.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
                lines.add(item.msg);
        }
        return lines;
    }

    /** The scripts that the game's JS received. */
    static List<String> js() throws InterruptedException {
        return logged("Cocos2dxJs");
    }
}
