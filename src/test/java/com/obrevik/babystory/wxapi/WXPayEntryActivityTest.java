/*
 * Checks that a WeChat pay response becomes a GxPay.DoPayBackJs call. A PayResp with errCode left
 * at its default 0 gives '1', and a cancelled one gives '0'.
 */
package com.obrevik.babystory.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {
    @Test
    public void payResultReachesTheGame() throws Exception {
        PayResp resp = new PayResp();
        assertTrue(WeChat.start(WXPayEntryActivity.class, resp).isFinishing());
        assertEquals("GxPay.DoPayBackJs('1')", WeChat.js().get(0));
        // Clears the first script so that js().get(0) is the second payment's.
        ShadowLog.clear();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        assertTrue(WeChat.start(WXPayEntryActivity.class, resp).isFinishing());
        assertEquals("GxPay.DoPayBackJs('0')", WeChat.js().get(0));
    }
}
