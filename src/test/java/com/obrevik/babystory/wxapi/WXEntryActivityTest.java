/*
 * Drives WXEntryActivity through WeChat's sign-in, message and other callbacks under Robolectric,
 * and checks what reaches the game's JS, which the bridge logs under Cocos2dxJs. Each test gets a
 * fresh ApiServer on a free port. The wxapi.host and commpay.url properties point the app's WeChat
 * and membership calls at it, so a sign-in normally ends with status '0'. A sign-in code is the
 * URL-encoded nickname, so each test picks the name the game should see.
 */
package com.obrevik.babystory.wxapi;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.hash.Hashing;
import com.obrevik.babystory.Constants;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessWebview;
import com.tencent.mm.opensdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    private HttpServer wx;

    @Before
    public void setUp() throws Exception {
        // The pay key carries spaces, yet memberSignedWithTheGamesKeyGetsStatus1 expects a sign
        // made with plain "key", so that test passes only if the app trims it.
        Constants.msgPkeyToNative("secret", " key ");
        // With 7200-second tokens, the access token is still valid when the app checks it.
        startWeChat(7200);
        // ApiServer answers "0" on /member, so members are the exception that needs its own
        // server.
        System.setProperty("commpay.url", "http://127.0.0.1:" + wx.getAddress().getPort() + "/member");
    }

    /**
     * Each start takes a new free port, so wxapi.host has to be set again after every start.
     */
    private void startWeChat(long tokenSeconds) throws Exception {
        wx = ApiServer.start(0, tokenSeconds);
        System.setProperty("wxapi.host", "http://127.0.0.1:" + wx.getAddress().getPort());
    }

    @After
    public void tearDown() {
        wx.stop(0);
    }

    /**
     * Feeds a successful SendAuth response. The activity is already finishing when the script
     * arrives, so WeChat.js() polls for it, and exactly one script is expected.
     */
    private String signIn(String nickname) throws Exception {
        SendAuth.Resp resp = new SendAuth.Resp();
        // The code comes back as the user's nickname from ApiServer, and the openid is derived
        // from it; it is URL-encoded because it travels in a query string.
        resp.code = URLEncoder.encode(nickname, "UTF-8");
        assertTrue(WeChat.start(WXEntryActivity.class, resp).isFinishing());
        List<String> js = WeChat.js();
        assertEquals(1, js.size());
        return js.get(0);
    }

    @Test
    public void signInHandsTheUserToTheGame() throws Exception {
        String user = signIn("宝宝");
        assertTrue(user, user.startsWith("GxPay.DoUserBackJs({ uid:''"));
        // The openId form 'o' plus 32 hex digits is what ApiServer derives from the code, and
        // status '0' is its membership answer.
        assertTrue(user, user.matches(".* ,openId:'o[0-9a-f]{32}' ,nickname:'宝宝' .* ,status:'0'}\\)"));
    }

    @Test
    public void nicknameReachesTheGameAsWritten() throws Exception {
        // 谨 checks that non-ASCII text survives NetworkUtil's ISO-8859-1 read.
        assertTrue(signIn("谨").contains(" ,nickname:'谨' "));
        // Drops the first script, because js() returns everything logged and signIn expects
        // exactly one.
        ShadowLog.clear();
        // The quote and the backslash must reach the game escaped for a single-quoted JS string:
        // O'Neil\ arrives as O\'Neil\\.
        assertTrue(signIn("O'Neil\\").contains(" ,nickname:'O\\'Neil\\\\' "));
    }

    @Test
    public void expiredTokenIsRefreshed() throws Exception {
        wx.stop(0);
        // A zero-second token is already expired when the app checks it, so the nickname arriving
        // shows that the token was refreshed.
        startWeChat(0);
        assertTrue(signIn("Bob").contains(" ,nickname:'Bob'"));
    }

    @Test
    public void cancelledSignInReachesNoGame() throws Exception {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        // The code stays null; the log line checked next is the API's error reply, and the game
        // must hear nothing.
        assertTrue(WeChat.start(WXEntryActivity.class, resp).isFinishing());
        assertFalse(WeChat.logged("MicroMsg.WXEntryActivity").isEmpty()); // WeChat's error answer
        assertTrue(ShadowLog.getLogsForTag("Cocos2dxJs").isEmpty());
    }

    @Test
    public void memberSignedWithTheGamesKeyGetsStatus1() throws Exception {
        // This server answers "1" only when the form ends with a sign equal to the MD5 of openid,
        // package and key.
        HttpServer member = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        member.createContext("/", ex -> {
            String form = URLDecoder.decode(new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A").next(), "UTF-8");
            // The whole form is decoded first, so the regex reads the openid plainly; the pattern
            // needs a field after openid, which sign always is.
            String openId = form.replaceAll(".*&openid=([^&]*)&.*", "$1");
            String sign = Hashing.md5().hashString(openId + "com.obrevik.babystory" + "key", UTF_8).toString();
            byte[] answer = form.endsWith("&sign=" + sign) ? "1".getBytes() : "0".getBytes();
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        member.start();
        // This overrides setUp's commpay.url for this test only; setUp sets it again before the
        // next one.
        System.setProperty("commpay.url", "http://127.0.0.1:" + member.getAddress().getPort() + "/");
        String user = signIn("宝宝");
        member.stop(0);
        assertTrue(user, user.endsWith(" ,status:'1'})"));
    }

    @Test
    public void otherWeChatCallsOnlyCloseTheScreen() throws Exception {
        // the SDK drops SubscribeMessage's response ("unknown cmd = 18")
        for (Object call : new Object[]{new WXLaunchMiniProgram.Resp(), new WXOpenBusinessView.Resp(),
                new WXOpenBusinessWebview.Resp(), new GetMessageFromWX.Req()})
            assertTrue(WeChat.start(WXEntryActivity.class, call).isFinishing());
        // Checked once after the loop, so a script from any of the four calls fails the test.
        assertTrue(ShadowLog.getLogsForTag("Cocos2dxJs").isEmpty());
    }

    @Test
    public void messageFromWeChatIsShown() throws Exception {
        ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
        req.message = new WXMediaMessage(new WXAppExtendObject("ext", "/sdcard/song.mp3"));
        req.message.title = "儿歌";
        req.message.description = "new";
        // The entry activity starts ShowMsgActivity rather than showing the dialog itself; showMsg
        // follows that intent.
        ShadowAlertDialog shown = WeChat.showMsg(WeChat.start(WXEntryActivity.class, req));
        assertEquals("儿歌", shown.getTitle().toString());
        // The message lists label: value lines for description, extInfo and filePath in that
        // order, joined by newlines.
        assertEquals("description: new\nextInfo: ext\nfilePath: /sdcard/song.mp3", shown.getMessage().toString());
    }
}
