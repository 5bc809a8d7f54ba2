package com.talvevia.yjtshare;

import static com.talvevia.yjtshare.Host.waitFor;
import static com.talvevia.yjtshare.Host.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.util.H5PayResultModel;
import com.amap.api.location.AMapLocation;
import com.common.zxing.CaptureActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.talvevia.yjtshare.util.ApiUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/**
 * WeChat share and pay, Alipay, location and scan: the jobs that go to apps and devices that are
 * not here. Their SDKs are the real ones; what WeChat, Alipay, AMap and the camera would send back,
 * the run gives to the app's code. The shadow only notes what reaches WeChat's SDK and then calls
 * the real code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAppsTest.ShadowWXApi.class)
public class HostAppsTest {
    private MainActivity main;

    @Implements(className = "com.tencent.mm.opensdk.openapi.BaseWXApiImplV10", isInAndroidSdk = false)
    public static class ShadowWXApi {
        static final List<BaseReq> sent = new ArrayList<>();
        @RealObject
        Object real;

        @Implementation
        public boolean sendReq(BaseReq req) {
            sent.add(req);
            return reflector(WXApi.class, real).sendReq(req);
        }
    }

    @ForType(className = "com.tencent.mm.opensdk.openapi.BaseWXApiImplV10")
    interface WXApi {
        @Direct
        boolean sendReq(BaseReq req);
    }

    @Before
    public void setUp() throws Exception {
        Host.start();
        ApiUtil.IsVersionChecked = true;
        ShadowWXApi.sent.clear();
        main = MainTest.main(null, null);
    }

    private MainActivity.JsInterface page() {
        return MainTest.page(main);
    }

    private SendMessageToWX.Req share(String image, String scene) throws Exception {
        int before = ShadowWXApi.sent.size();
        page().weixinShare("标题", "描述", image, "http://127.0.0.1/share.html", scene);
        waitFor(() -> ShadowWXApi.sent.size() > before);
        return (SendMessageToWX.Req) ShadowWXApi.sent.get(before);
    }

    @Test
    public void weixinShareSendsAWebPageWithAThumbnail() throws Exception {
        BackendServer backend = Host.backend();
        try {
            SendMessageToWX.Req req = share(backend.address() + "splash.png", "朋友圈");
            assertEquals("标题", req.message.title);
            assertEquals("描述", req.message.description);
            assertEquals("http://127.0.0.1/share.html", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
            assertTrue(req.message.thumbData.length > 0 && req.message.thumbData.length < 32768);
            assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
            page().weixinShare("标题", "描述", backend.address() + "missing.png", "http://127.0.0.1/share.html", "对话");
            Host.idleFor(1000);
            assertEquals(1, ShadowWXApi.sent.size());
        } finally {
            backend.stop();
        }
        String base64 = Host.pngDataUrl(Color.GREEN);
        assertEquals(SendMessageToWX.Req.WXSceneSession, share(base64, "对话").scene);
        assertEquals(SendMessageToWX.Req.WXSceneFavorite, share(base64, "收藏").scene);
    }

    private PayReq payLink(WebViewClient client) {
        assertTrue(client.shouldOverrideUrlLoading(main.wvDetail, "yjtshare://pay?partnerid=1900000109&prepayid=wx201410272009395522657a690389285100"
                + "&noncestr=5K8264ILTKCH16CQ2502SI8ZNMTM67VS&timestamp=1412000000&sign=C380BEC2%2BBFD727A4B6845133519F3AD6"
                + "&redirect_url=" + "http%3A%2F%2F127.0.0.1%2Fpaid.html%3Forder%3D7"));
        return (PayReq) ShadowWXApi.sent.get(ShadowWXApi.sent.size() - 1);
    }

    private void answerPay(Class<? extends Activity> entry, int errCode) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(entry).setup();
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        ((com.tencent.mm.opensdk.openapi.IWXAPIEventHandler) controller.get()).onResp(resp);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void weixinPayLinkBecomesAPayReqAndSuccessLoadsTheRedirect() {
        WebViewClient client = shadowOf(main.wvDetail).getWebViewClient();
        PayReq req = payLink(client);
        assertEquals(Constants.AppId, req.appId);
        assertEquals("1900000109", req.partnerId);
        assertEquals("wx201410272009395522657a690389285100", req.prepayId);
        assertEquals("5K8264ILTKCH16CQ2502SI8ZNMTM67VS", req.nonceStr);
        assertEquals("1412000000", req.timeStamp);
        assertEquals("C380BEC2+BFD727A4B6845133519F3AD6", req.sign);
        assertEquals("Sign=WXPay", req.packageValue);

        answerPay(com.talvevia.yjtshare.kmyj.wxapi.WXPayEntryActivity.class, 0);
        assertEquals("http://127.0.0.1/paid.html?order=7", shadowOf(main.wvDetail).getLastLoadedUrl());

        payLink(client);
        answerPay(com.talvevia.yjtshare.jljc.wxapi.WXPayEntryActivity.class, 0);
        assertEquals("http://127.0.0.1/paid.html?order=7", shadowOf(main.wvDetail).getLastLoadedUrl());
    }

    @Test
    public void weixinPayCancelOrErrorLoadsNothing() {
        WebViewClient client = shadowOf(main.wvDetail).getWebViewClient();
        String start = shadowOf(main.wvDetail).getLastLoadedUrl();
        payLink(client);
        answerPay(com.talvevia.yjtshare.kmyj.wxapi.WXPayEntryActivity.class, -2);
        payLink(client);
        answerPay(com.talvevia.yjtshare.jljc.wxapi.WXPayEntryActivity.class, -1);
        assertEquals(start, shadowOf(main.wvDetail).getLastLoadedUrl());
    }

    @Test
    public void alipayH5LoadsTheFormAndTakesThePayResult() throws Exception {
        String form = "<form action=\"https://openapi.alipay.example/gateway.do\" method=\"post\"></form>";
        page().alipayH5(form);
        assertEquals(form, shadowOf(main.payWebView).getLastLoadData().data);
        WebViewClient client = shadowOf(main.payWebView).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(main.payWebView, "https://openapi.alipay.example/gateway.do?x=1"));

        // Alipay's answer, given to the callback that the WebViewClient hands PayTask.
        H5PayCallback callback = null;
        for (int i = 1; callback == null; i++) {
            Class<?> inner = Class.forName(client.getClass().getName() + "$" + i);
            if (H5PayCallback.class.isAssignableFrom(inner)) {
                Constructor<?> constructor = inner.getDeclaredConstructors()[0];
                constructor.setAccessible(true);
                callback = (H5PayCallback) constructor.newInstance(client);
            }
        }
        H5PayResultModel result = new H5PayResultModel();
        result.setResultCode("9000");
        result.setReturnUrl("http://127.0.0.1/return.html");
        callback.onPayResult(result);
        Host.idleFor(100);
        assertEquals("http://127.0.0.1/return.html", shadowOf(main.wvDetail).getLastLoadedUrl());

        result.setResultCode("6001");
        callback.onPayResult(result);
        Host.idleFor(100);
        assertEquals("mui.alert('未支付成功');", shadowOf(main.wvDetail).getLastEvaluatedJavascript());
    }

    /** The LocationInfo that the page's last window.onGetLocation(...) call carries. */
    private JsonObject locationInfo() {
        String script = shadowOf(main.wvDetail).getLastEvaluatedJavascript();
        return new JsonParser().parse(script.substring("window.onGetLocation(".length(), script.length() - 1)).getAsJsonObject();
    }

    @Test
    public void locationAnswerReachesThePage() throws Exception {
        page().getLocation();
        waitFor(() -> String.valueOf(shadowOf(main.wvDetail).getLastEvaluatedJavascript()).startsWith("window.onGetLocation("));
        JsonObject info = locationInfo();
        assertFalse(info.get("success").getAsBoolean());
        assertFalse(info.get("errorMessage").getAsString().isEmpty());

        AMapLocation location = new AMapLocation("gps");
        location.setErrorCode(0);
        location.setCountry("中国");
        location.setProvince("云南省");
        location.setCity("昆明市");
        location.setDistrict("五华区");
        location.setStreet("人民中路");
        location.setNumber("1号");
        location.setAddress("云南省昆明市五华区人民中路1号");
        main.mLocationListener.onLocationChanged(location);
        info = locationInfo();
        assertTrue(info.get("success").getAsBoolean());
        assertEquals("云南省昆明市五华区人民中路1号", info.get("address").getAsString());
        assertEquals("昆明市", info.get("city").getAsString());
        assertEquals("1号", info.get("streetNum").getAsString());
    }

    @Test
    public void scannedCodeReachesThePage() {
        page().scanToH5("");
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());

        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        LinearLayout content = (LinearLayout) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) content.getChildAt(0)).setText("  6901234567892\u0007\n");
        find(capture.getWindow().getDecorView(), "确定").performClick();
        shadowOf(main).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        assertEquals("ScanrebackData(\"6901234567892\")", shadowOf(main.wvDetail).getLastEvaluatedJavascript());
    }
}
