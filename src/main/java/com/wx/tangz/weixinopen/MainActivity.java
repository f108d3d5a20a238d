/*
 * Wraps the WeChat OpenSDK calls. RegToWx creates the API handle and registers the app id. SendReq
 * then sends a fixed text message. SendReq reads the api field, so RegToWx must run first,
 * otherwise the call fails with a NullPointerException.
 */
package com.wx.tangz.weixinopen;

import android.content.Context;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class MainActivity{
    private static final String APP_ID = "YOUR_WX_APP_ID";
    private IWXAPI api;
    public String RegToWx(Context ctx) {

        // The false argument turns off signature checking.
        api = WXAPIFactory.createWXAPI(ctx, APP_ID, false);
        api.registerApp(APP_ID);//向微信注册appid

        return "RegFinish";
    }

//===============================================================
    //发送文本消息到微信
        public String SendReq() {

            WXTextObject textObj = new WXTextObject();
            textObj.text = "WXTextObject";   //文本内容

            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = textObj;
            msg.description = "WXMediaMessage";

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The millisecond timestamp serves as the request id, so two requests sent in the same
            // millisecond share it.
            req.transaction = String.valueOf(System.currentTimeMillis());//transaction(字符串):用于唯一标识一个请求。
            req.message = msg;//message是WXMediaMessage类型，用于承载需要发送的消息。


            // The app id is registered again before every send, not only in RegToWx.
            api.registerApp(APP_ID);
            api.sendReq(req);
            return "SendFinish";
        }


}
