/*
 * Identifies the device and asks a membership server about a user. The device id is a name-based
 * UUID of brand, model and build fingerprint, so it stays the same until the fingerprint changes.
 * loginCallBackV posts a signed form and returns the raw answer.
 */
package org.guixian.wxpay;

import android.os.Build;
import android.text.TextUtils;

import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Scanner;
import java.util.UUID;

public class CommPay {
    public static String getDeviceID() {
        return UUID.nameUUIDFromBytes((Build.BRAND + Build.MODEL + Build.FINGERPRINT).getBytes()).toString();
    }

    // 会员查询：返回服务器应答（"1" 为会员），未设置 commpay.url 或请求失败时为 null
    public static String loginCallBackV(String user, String openId, String pkg, String[] pkgs, String key) {
        String url = System.getProperty("commpay.url");
        if (url == null)
            return null;
        try {
            // The sign is the MD5 of openId + pkg + key as 32 lower-case hex digits; %032x puts
            // back leading zeros that BigInteger drops.
            String sign = String.format("%032x", new BigInteger(1,
                    MessageDigest.getInstance("MD5").digest((openId + pkg + key).getBytes("UTF-8"))));
            String form = "user=" + URLEncoder.encode(user, "UTF-8")
                    + "&openid=" + URLEncoder.encode(openId, "UTF-8")
                    + "&pkg=" + URLEncoder.encode(pkg, "UTF-8")
                    + "&pkgs=" + URLEncoder.encode(TextUtils.join(",", pkgs), "UTF-8")
                    + "&sign=" + sign;
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setDoOutput(true);
            conn.getOutputStream().write(form.getBytes("UTF-8"));
            // The \A delimiter makes next() return the whole body; an empty body throws, and so
            // the method returns null.
            return new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        } catch (Exception e) {
            return null;
        }
    }
}
