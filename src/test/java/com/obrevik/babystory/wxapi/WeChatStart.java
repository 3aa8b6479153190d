/*
 * Runs the app's three WeChat entry paths once against one ApiServer and prints what each
 * produced: a sign-in, a cancelled payment and a shown message. The nickname system property sets
 * who signs in. All settings are system properties, so they are set before any activity starts.
 */
package com.obrevik.babystory.wxapi;

import com.obrevik.babystory.Constants;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ApiServer;

/** The start: mvn -q test -Dtest=WeChatStart [-Dnickname=...]. Plays WeChat against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class WeChatStart {
    @Test
    public void start() throws Exception {
        HttpServer server = ApiServer.start(0, 7200);
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("wxapi.host", host);
        // Membership questions go to the same server, which answers "0" on /member.
        System.setProperty("commpay.url", host + "/member");
        Constants.msgPkeyToNative("app-secret", "pay-key");

        SendAuth.Resp auth = new SendAuth.Resp();
        // The nickname becomes the sign-in code, URL-encoded for the query string, and comes back
        // as the user's nickname.
        auth.code = URLEncoder.encode(System.getProperty("nickname", "宝宝"), "UTF-8");
        WeChat.start(WXEntryActivity.class, auth);
        System.out.println("game JS <- " + WeChat.js().get(0));

        PayResp pay = new PayResp();
        pay.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        WeChat.start(WXPayEntryActivity.class, pay);
        // js() returns everything logged so far, so the payment's script is the second line, after
        // the sign-in's.
        System.out.println("game JS <- " + WeChat.js().get(1));

        ShowMessageFromWX.Req show = new ShowMessageFromWX.Req();
        show.message = new WXMediaMessage(new WXAppExtendObject("story=7", "/sdcard/babystory/7.mp3"));
        show.message.title = "小兔子乖乖";
        show.message.description = "今天的故事";
        ShadowAlertDialog shown = WeChat.showMsg(WeChat.start(WXEntryActivity.class, show));
        System.out.println("shown: " + shown.getTitle() + "\n" + shown.getMessage());
        server.stop(0);
    }
}
