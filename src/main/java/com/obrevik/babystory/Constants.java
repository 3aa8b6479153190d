/*
 * Holds app-wide settings for WeChat login and payment. It also has two mutable statics,
 * APP_secret and pay_key, that msgPkeyToNative fills at runtime. WXEntryActivity reads both while
 * logging a user in, so msgPkeyToNative has to run before a WeChat auth response arrives, or the
 * defaults are sent.
 */
package com.obrevik.babystory;

public class Constants {
    private static final String[] compNames = new String[]{"touch", "miz", "songbei"};
    /**
     * Fixed at class load to the first entry of compNames; WXEntryActivity sends it as the comp
     * field on login.
     */
    public static final String comp_name = compNames[0];
    public static final String APP_ID = "YOUR_WX_APP_ID";
    public static String pay_key = "";
    public static String APP_secret = ""; 

    // 微信支付参数
    public static final String[] wx_pay_pkg = new String[]{};
    public static final String packageName = "com.wordtiger.preedu";
    public static final String wx_pay_desc = "宝宝学儿歌听故事-永久会员";
    public static final float wx_pay_price = 16.8f; // 微信元为单位

    public static final String pay_partnerid = "YOUR_PARTNER_ID";
    public static final String pay_key_touch = "";
    public static final String pay_partnerid_touch = "YOUR_PARTNER_ID";


    /**
     * secret is stored before key is trimmed, so a null key throws only after APP_secret has
     * changed; the exception is caught and printed, and pay_key keeps its old value.
     */
    public static void msgPkeyToNative(String secret, String key){
        try{
            APP_secret = secret;
            pay_key = key.trim();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    public static final int PERMISSIONS_REQUEST_STORAGE = 1;
    /**
     * Intent extra keys that WXEntryActivity.showMessageInfo uses to pass the title, message text
     * and thumbnail bytes to ShowMsgActivity.
     */
    public static class ShowMsgActivity {
        public static final String STitle = "showmsg_title";
        public static final String SMessage = "showmsg_message";
        public static final String BAThumbData = "showmsg_thumb_data";
    }
}
