/*
 * Receives WeChat SDK requests and responses for this app, then finishes after each one. A
 * SENDAUTH response starts a chain of HTTP calls through NetworkUtil.sendWxAPI: token exchange
 * (1), token check (2), refresh only if the check fails (3), then user info (4). The static
 * handler reads each reply from the "result" key and picks the step by msg.what. Tokens and openId
 * live in static fields, so the chain keeps going after the activity has finished. The last step
 * builds a JS-style object string, calls CommPay.loginCallBackV on a worker thread and passes the
 * string, with a status field, to GxPay.DoUserBackJs.
 */
package com.obrevik.babystory.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obrevik.babystory.Constants;
import com.obrevik.babystory.R;
import com.obrevik.babystory.ShowMsgActivity;
import com.pp.sdk.PPLogUtil;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessWebview;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;

import org.cocos2dx.javascript.pay.GxPay;
import org.guixian.wxpay.CommPay;
import org.guixian.wxpay.NetworkUtil;
import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	private static String logTag = "MicroMsg." + WXEntryActivity.class.getSimpleName();
	/**
	 * Static so that later handler steps can read what earlier steps stored, whichever activity
	 * instance started the chain.
	 */
	private static String accessToken;
	private static String refreshToken;
	private static String openId;

    private IWXAPI wxApi;

	/**
	 * handleMessage uses only static state, never the activity passed to the constructor.
	 */
	private static class MyHandler extends Handler{
		public MyHandler(WXEntryActivity activity) {
			WeakReference<WXEntryActivity> mActivity = new WeakReference<WXEntryActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();

			// request codes passed to NetworkUtil.sendWxAPI: 1 token, 2 check, 3 refresh, 4 user info
			switch (msg.what) {
				case 1:
					PPLogUtil.i("WxEnt.hand:GET_TOKEN");
					try {
						// A reply without openid, access_token, refresh_token or scope throws
						// JSONException here, for example a WeChat error object; the error is
						// logged and the chain stops at this step.
						JSONObject json = new JSONObject(bundle.getString("result"));

						openId = json.getString("openid");
						accessToken = json.getString("access_token");
						refreshToken = json.getString("refresh_token");
						String scope = json.getString("scope");
						PPLogUtil.i(" GET_TOKEN.openId="+ openId);

						// Goes on to step 2 with the token and openId just stored.
						NetworkUtil.sendWxAPI(handler, String.format("https://api.weixin.qq.com/sns/auth?access_token=%s&openid=%s", accessToken, openId), 2);
					} catch (JSONException e) {
						Log.e(logTag, e.getMessage());
					}
					break;
				case 2:
					PPLogUtil.i("WxEnt.hand:CHECK_TOKEN");
					try {
						JSONObject json = new JSONObject(bundle.getString("result"));
						PPLogUtil.i(" CHECK_TOKEN.result="+ bundle.getString("result"));
						// Only errcode 0 counts as valid and goes straight to user info; any other
						// code goes to a refresh, and a reply with no errcode throws and ends the
						// chain.
						int ret = json.getInt("errcode");

						if (ret == 0) {

							NetworkUtil.sendWxAPI(handler, String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s", accessToken, openId), 4);
						} else {
							// Uses the refresh token kept from step 1.
							NetworkUtil.sendWxAPI(handler, String.format("https://api.weixin.qq.com/sns/oauth2/refresh_token?appid=%s&grant_type=refresh_token&refresh_token=%s", Constants.APP_ID, refreshToken), 3);
						}
					} catch (JSONException e) {
						Log.e(logTag, e.getMessage());
					}
					break;
				case 3:
					PPLogUtil.i("WxEnt.hand:REFRESH_TOKEN");
					try {
						JSONObject json = new JSONObject(bundle.getString("result"));

						// Replaces all three stored values, so the user-info call below uses the
						// refreshed token.
						openId = json.getString("openid");
						accessToken = json.getString("access_token");
						refreshToken = json.getString("refresh_token");
						String scope =  json.getString("scope");

						NetworkUtil.sendWxAPI(handler, String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s", accessToken, openId), 4);
					} catch (JSONException e) {
						Log.e(logTag, e.getMessage());
					}
					break;
				case 4:
					PPLogUtil.i("WxEnt.hand:GET_INFO");
					try {

						JSONObject json = new JSONObject(bundle.getString("result"));
						PPLogUtil.i(" GET_INFO.result="+ bundle.getString("result"));

						String headImg = json.getString("headimgurl");
						// The nickname is encoded with the first charset that round-trips it, and
						// those bytes are decoded as UTF-8. For example, "Ã©" round-trips through
						// ISO-8859-1 to bytes C3 A9, which decode as "é".
						String cn = detectCharset(json.getString("nickname"));
						String nickName = new String(json.getString("nickname").getBytes(cn), "utf-8");
						String sex = "sex: " + json.getString("sex");
						String province = "province: " + json.getString("province");
						String city = "city: " + json.getString("city");
						String country = "country: " + json.getString("country");

						// Builds a single-quoted object literal, which is not strict JSON; it is
						// left open so that the fields added in the worker thread can follow.
						String jstr = "{";
						jstr += " uid:''";
						jstr += " ,deviceid:'" + CommPay.getDeviceID() + "'";
						jstr += " ,gender:'" + json.getString("sex") + "'";
						jstr += " ,openId:'" + WXEntryActivity.openId + "'";
						// Backslashes are escaped before quotes so the added escapes aren't
						// doubled, for example O'Neil becomes O\'Neil.
						jstr += " ,nickname:'" + nickName.replace("\\", "\\\\").replace("'", "\\'") + "'";
						jstr += " ,headimg:'" + headImg + "'";
						final String jsonstr = jstr;
						// The handler was created in onCreate on the main thread, so this thread
						// keeps the CommPay call off that looper.
						new Thread()
						{
							public void run()
							{
								// pkg, usertype and status go only into the string for
								// DoUserBackJs, while loginCallBackV gets jsonstr plus comp.
								String jstr = jsonstr;
								jstr += " ,pkg:'" + Constants.packageName + "'";
								jstr += " ,usertype:'wx'";
								String result = CommPay.loginCallBackV(
										jsonstr
										+ " ,comp:'" + Constants.comp_name + "'",
										WXEntryActivity.openId,
										GxPay.getPackage(),
										Constants.wx_pay_pkg,
										Constants.pay_key);

								// A null result counts as failure. Only "1" after trimming gives
								// status 1, so "1\n" gives 1, while "0" or null give 0.
								if (result != null)
									result = result.trim();
								else
									result = "";
								if ("1".equals(result))
									jstr += " ,status:'1'";
								else
									jstr += " ,status:'0'";
								// The object literal is closed only here, after status.
								jstr +="}";
								GxPay.DoUserBackJs(jstr);
							}
						}.start();
					} catch (JSONException e) {
						Log.e(logTag, e.getMessage());
					} catch (UnsupportedEncodingException e) {
						Log.e(logTag, e.getMessage());
					}
					break;
				default:
					break;
			}
		}
	}
	private static MyHandler handler;
	/**
	 * Tries each charset in order and returns the first for which encoding then decoding gives
	 * back the same string. ISO-8859-1 comes first, so any string whose characters are all at or
	 * below U+00FF returns it. Unsupported names and a null str are swallowed by the catch, and
	 * the loop falls through to return "".
	 */
	private static String detectCharset(String str) {
		String charsets[] = new String[]{"ISO-8859-1", "GB2312", "UTF-8", "GBK", "Big5", "UTF-16LE", "Shift_JIS", "EUC-JP"};
		for (int i = 0;i < charsets.length;i++) {
			try {
				if (str.equals(new String(str.getBytes(charsets[i]), charsets[i]))) {
					return charsets[i];
				}
			}
			catch(Exception e) {}
		}
		return "";
	}

    /**
     * Assumes the message carries a WXAppExtendObject; any other mediaObject type fails the cast
     * with ClassCastException.
     */
    private void showMessageInfo(ShowMessageFromWX.Req request) {
        WXMediaMessage media = request.message;
        WXAppExtendObject obj = (WXAppExtendObject) media.mediaObject;

        StringBuffer msg = new StringBuffer(); // 组织一个待显示的消息内容
        msg.append("description: ").append(media.description).append("\n").append("extInfo: ")
                .append(obj.extInfo).append("\n").append("filePath: ").append(obj.filePath);
        startActivity(new Intent(this, ShowMsgActivity.class)
                .putExtra(Constants.ShowMsgActivity.STitle, media.title)
                .putExtra(Constants.ShowMsgActivity.SMessage, msg.toString())
                .putExtra(Constants.ShowMsgActivity.BAThumbData, media.thumbData));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		PPLogUtil.i("WxEnt.oncreate");

		// The last argument turns off the SDK's signature check.
		wxApi = WXAPIFactory.createWXAPI(this, Constants.APP_ID, false);
		// Must be set before handleIntent, because an auth response handled there passes this
		// static handler to sendWxAPI; each new instance replaces it.
		handler = new MyHandler(this);
		try {
			wxApi.handleIntent(getIntent(), this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls see it instead of the launch intent.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

	// 微信发送请求到第三方应用时，会回调到该方法
	@Override
	public void onReq(BaseReq req) {
		switch (req.getType()) {
			case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
				PPLogUtil.i("WxEnt.onReq.COMMAND_GETMESSAGE_FROM_WX");
				handleGetMessage();
				break;
			case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
				PPLogUtil.i("WxEnt.onReq.COMMAND_SHOWMESSAGE_FROM_WX");
				showMessageInfo((ShowMessageFromWX.Req) req);
				break;
			default:
				break;
		}
		// Finishes after every request, including types it does not handle.
		finish();
	}

	// 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
	@Override
	public void onResp(BaseResp resp) {
		// Holds a string resource id that is only written to the log.
		int result = 0;
		switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_OK:
				result = R.string.errcode_success;
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				result = R.string.errcode_cancel;
				break;
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				result = R.string.errcode_deny;
				break;
			case BaseResp.ErrCode.ERR_UNSUPPORT:
				result = R.string.errcode_unsupported;
				break;
			default:
				result = R.string.errcode_unknown;
				break;
		}
		PPLogUtil.i("WxEnt.onResp.result:"+ result);
		PPLogUtil.i("WxEnt.onResp.resp.getType() code:"+resp.getType());
      
		if (resp.getType() == ConstantsAPI.COMMAND_SUBSCRIBE_MESSAGE) {
			PPLogUtil.i("WxEnt.onResp.resp.getType(): ConstantsAPI.COMMAND_SUBSCRIBE_MESSAGE");
			SubscribeMessage.Resp subscribeMessageResp = (SubscribeMessage.Resp) resp;
			String bundle = String.format("openid=%s\ntemplate_id=%s\nscene=%d\naction=%s\nreserved=%s",
							subscribeMessageResp.openId,
							subscribeMessageResp.templateID,
							subscribeMessageResp.scene,
							subscribeMessageResp.action,
							subscribeMessageResp.reserved
			);
		}
		if (resp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {// 支持微信小程序拉起 小程序页面返回
			PPLogUtil.i("WxEnt.onResp.resp.getType(): ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM");
			WXLaunchMiniProgram.Resp launchMiniProgramResp = (WXLaunchMiniProgram.Resp) resp;
			String bundle = String.format("openid=%s\nextMsg=%s\nerrStr=%s",
							launchMiniProgramResp.openId,
							launchMiniProgramResp.extMsg,
							launchMiniProgramResp.errStr
			);
		}
		if (resp.getType() == ConstantsAPI.COMMAND_OPEN_BUSINESS_VIEW) {// 支持微信 打开 图文列表返回
			PPLogUtil.i("WxEnt.onResp.resp.getType(): ConstantsAPI.COMMAND_OPEN_BUSINESS_VIEW");
			WXOpenBusinessView.Resp businessViewResp = (WXOpenBusinessView.Resp) resp;
			String bundle = String.format("openid=%s\nextMsg=%s\nerrStr=%s\nbusinessType=%s",
							businessViewResp.openId,
							businessViewResp.extMsg,
							businessViewResp.errStr,
							businessViewResp.businessType
			);
		}
		if (resp.getType() == ConstantsAPI.COMMAND_OPEN_BUSINESS_WEBVIEW) {// 支持微信 打开 页面返回
			PPLogUtil.i("WxEnt.onResp.resp.getType(): ConstantsAPI.COMMAND_OPEN_BUSINESS_WEBVIEW");
			WXOpenBusinessWebview.Resp businessWebviewResp = (WXOpenBusinessWebview.Resp) resp;
			String bundle = String.format("businessType=%d\nresultInfo=%s\nret=%d",
							businessWebviewResp.businessType,
							businessWebviewResp.resultInfo,
							businessWebviewResp.errCode
			);
		}
		if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
			PPLogUtil.i("WxEnt.onResp.resp.getType(): ConstantsAPI.COMMAND_SENDAUTH");

			// The one-time code from the auth response; it is exchanged with APP_ID and APP_secret
			// in step 1.
			String code = ((SendAuth.Resp) resp).code;

			NetworkUtil.sendWxAPI(handler, String.format("https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code", Constants.APP_ID, Constants.APP_secret, code), 1);
		}
		// Finishes for every response type; an auth chain already started goes on through the
		// static handler.
		finish();
	}

	private void handleGetMessage() {
	}
}
