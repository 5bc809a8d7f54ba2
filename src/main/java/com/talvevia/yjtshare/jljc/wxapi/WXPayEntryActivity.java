/*
 * Receives WeChat SDK results and passes payment outcomes to the rest of the app. The SDK handle
 * is created with Constants.AppId and given the launching intent in onCreate and each later one in
 * onNewIntent. For a pay response onResp builds an H5Event with a readable message and posts it on
 * the default EventBus, and the activity finishes whatever the response type.
 */
package com.talvevia.yjtshare.jljc.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.talvevia.yjtshare.Constants;
import com.talvevia.yjtshare.MainActivity;
import com.talvevia.yjtshare.kmyj.R;

import org.greenrobot.eventbus.EventBus;

public class WXPayEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxpayentry);
        api = WXAPIFactory.createWXAPI(this, Constants.AppId);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the intent just handed to the SDK.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    // 微信发送请求到第三方应用时，会回调到该方法
    @Override
    public void onReq(BaseReq req) {
    }

    // 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
    @Override
    public void onResp(BaseResp resp) {
        // Only pay responses are posted; other response types just close the activity.
        if(resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX)
        {
            MainActivity.H5Event event=new MainActivity.H5Event();
            // A general error carries its detail in errStr. Any other code is posted with an empty
            // message.
            if(resp.errCode==BaseResp.ErrCode.ERR_OK)
            {
                event.Message="支付成功";
            }
            else if (resp.errCode==BaseResp.ErrCode.ERR_COMM)
            {
                event.Message="错误"+resp.errStr;
            }
            else if (resp.errCode==BaseResp.ErrCode.ERR_USER_CANCEL)
            {
                event.Message="用户取消";
            }
            else
            {
                event.Message="";
            }
            // The MessageType weixinPay marks the event as a WeChat payment result for subscribers
            // of H5Event on the default bus.
            event.MessageType="weixinPay";
            EventBus.getDefault().post(event);
        }
        finish();
    }
}
