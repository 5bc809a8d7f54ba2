/*
 * Handles WeChat SDK callbacks and reports the outcome of a WeChat payment to the rest of the app
 * over EventBus. onCreate builds the IWXAPI and passes the launching intent to handleIntent, and
 * onNewIntent does the same for later intents. The SDK then calls onResp, which posts a
 * MainActivity.H5Event tagged "weixinPay" for pay responses and finishes on every response.
 */
package com.talvevia.yjtshare.kmyj.wxapi;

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
        api.handleIntent(this.getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Stored first so getIntent returns the newest intent; api was set in onCreate, which has
        // run for any instance receiving a new intent.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Non-payment responses post nothing but still reach finish().
        if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            MainActivity.H5Event event = new MainActivity.H5Event();
            // Error codes other than the three handled below leave the message empty but still
            // post the event.
            event.Message = "";
            if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
                event.Message = "支付成功";
            } else if (baseResp.errCode == BaseResp.ErrCode.ERR_COMM) {
                event.Message = "错误" + baseResp.errStr;
            } else if (baseResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                event.Message = "用户取消";
            }
            event.MessageType = "weixinPay";
            EventBus.getDefault().post(event);
        }
        finish();
    }
}
