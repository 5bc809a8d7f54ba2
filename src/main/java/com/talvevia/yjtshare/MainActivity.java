/*
 * Runs a web-page app inside a WebView and connects its scripts to native features: Alipay and
 * WeChat payment, WeChat sharing, AMap location, QR scanning, image saving and photo upload. Each
 * page window is its own instance of this activity. A window started with a HOME_URL extra is a
 * child window. A window without one is the root, which loads a bundled asset page (or the login
 * or activity URL) and handles double-press exit. Page scripts call JsInterface methods, which
 * move to the UI thread and then start activities, post H5Event objects on EventBus, or call back
 * into the page with evaluateJavascript. Results come back through onActivityResult, the location
 * listener, the pay callbacks and the bound ReceiveMsgService, which shows or hides the network
 * banner through the Handler.
 */
package com.talvevia.yjtshare;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.common.zxing.CaptureActivity;
import com.google.gson.Gson;
import com.jaeger.library.StatusBarUtil;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.talvevia.yjtshare.kmyj.R;
import com.talvevia.yjtshare.util.ApiUtil;
import com.talvevia.yjtshare.util.UpdateUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Timer;
import java.util.TimerTask;

import me.imid.swipebacklayout.lib.app.SwipeBackActivity;
import me.leefeng.promptlibrary.PromptButton;
import me.leefeng.promptlibrary.PromptButtonListener;
import me.leefeng.promptlibrary.PromptDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One instance serves one page window. openWindow and the portal link rule stack new instances,
 * and the root instance closes the whole stack through onNewIntent.
 */
public class MainActivity extends SwipeBackActivity
{
    /**
     * These keys name the intent extras that initData reads. A non-empty HOME_URL turns on
     * swipe-back and makes back finish the window; LOGIN_URL and ACTIVITY_URL only matter when
     * HOME_URL is empty.
     */
    public static final String LOGIN_URL = "LOGIN_URL";
    public static final String ACTIVITY_URL = "ACTIVITY_URL";
    public static final String HOME_URL = "HOME_URL";
    ProgressBar progressBar;
    WebView wvDetail;
    LinearLayout llFitsTop;
    LinearLayout llFitsBottom;
    TextView tvNetworkState;
    /**
     * A hidden second WebView, created on first use by initPayWebView, that runs an Alipay HTML
     * form. It gets the same initWebView setup, so its navigations pass through the same pay
     * interception as the main page.
     */
    WebView payWebView;
    /**
     * Null or empty for the root window. initLoad, onBackPressed and closeWindow all branch on
     * TextUtils.isEmpty of this value, which treats null and "" alike.
     */
    private String home_url = "";
    private String login_url = "";
    private String activity_url = "";
    /**
     * Request code that onActivityResult matches to send the chooser result back to
     * mUploadMessage.
     */
    private static int FILECHOOSER_RESULTCODE = 100;
    /**
     * Callback from the page's file input, stored by onShowFileChooser. onActivityResult sets it
     * back to null after delivering a URI or an empty array, so one callback is never answered
     * twice.
     */
    private ValueCallback<Uri[]> mUploadMessage;
    /**
     * URI that the camera intent from getCaptureIntent was told to write to. onActivityResult uses
     * it when the photo file exists or when the chooser returns no data URI.
     */
    private Uri mCapturedImageURI;
    private UpdateUtil updateUtil;
    /**
     * Stays 0 when the system has no status_bar_height dimension. initStatusBar subtracts it from
     * the WebView height.
     */
    private int statusBarHeight = 0;  //状态栏高度(像素)
    /**
     * Set to the last URL that onReceivedError reported.
     */
    private String mFailingUrl = "";
    /**
     * Last network state reported by ReceiveMsgService. It starts as true, so the banner stays as
     * laid out until the first false report, and only a change sends a Handler message.
     */
    private boolean connectState = true;  //网络连接状态
    private PromptDialog promptDialog;
    private String weixinPayMessage = "";  //存取微信支付跳转路径
    private ReceiveMsgService mReceiveMsgService;
    //声明AMapLocationClient类对象
    public AMapLocationClient mLocationClient = null;
    //声明定位回调监听器
    public AMapLocationListener mLocationListener = null;
    /**
     * Set by the first back press on the root window and cleared by a Timer after 2000 ms. A
     * second press inside that time exits the app.
     */
    private Boolean isSecondPressed = false;
    /**
     * Gson JSON-encodes strings and LocationInfo into arguments for script calls, so quotes and
     * control characters stay inside valid JS literals.
     */
    private Gson gson = new Gson();
    /**
     * Request code for the QR scanner, matched in onActivityResult.
     */
    private  final int SCAN_CODE = 101;

    /**
     * Starts an instance with no extras. It therefore acts as a root window and loads the default
     * page.
     */
    public static void show(Activity activity)
    {
        Intent intent = new Intent();
        intent.setClass(activity, MainActivity.class);
        activity.startActivity(intent);
    }

    /**
     * The layout draws beneath a transparent status bar. On Lollipop and later this uses
     * system-bar background drawing with a transparent colour; on older versions it sets the
     * translucent flag. initStatusBar later sizes the WebView around statusBarHeight.
     */
    @Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        else
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Order matters. wvDetail must be found before initLocation and initData, because both use it.
     * The location client must exist before a page can call getLocation, and initData starts the
     * sizing that finally loads the first page.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        EventBus.getDefault().register(this);
        promptDialog = new PromptDialog(this);

        //获取StatusBar高度
        int resourceId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // A resource id of 0 means the dimension is missing. In that case the height stays 0 and
        // light status-bar mode is not set here.
        if (resourceId > 0)
        {
            statusBarHeight = this.getResources().getDimensionPixelSize(resourceId);
            StatusBarUtil.setLightMode(this);
        }
        wvDetail = findViewById(R.id.wbv);
        progressBar = findViewById(R.id.download_progressbar);
        initLocation();
        initData();
    }

    /**
     * Delays the first page load until layout has run, because both heights set here come from
     * rootView's measured height.
     */
    private void initStatusBar()
    {
        final View rootView = findViewById(R.id.rootView);
        final View rootContentView = findViewById(R.id.rootContentView);
        //布局完成后根据根布局高度调整内容和WebView的高度，再加载页面
        ViewTreeObserver viewTreeObserver = rootView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // The listener removes itself at once, so the resize and initLoad happen only
                // after the first layout pass and not after each later layout change.
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ViewGroup.LayoutParams layoutParams = rootContentView.getLayoutParams();
                        // The content view grows by its own top padding. For example, a 1920 px
                        // root with 72 px top padding gives a 1992 px content view.
                        layoutParams.height = rootView.getHeight() + rootContentView.getPaddingTop();
                        rootContentView.setLayoutParams(layoutParams);

                        ViewGroup.LayoutParams layoutParams2 = wvDetail.getLayoutParams();
                        // The WebView fills the space below the status bar. For example, a 1920 px
                        // root with a 72 px bar leaves 1848 px.
                        layoutParams2.height = rootView.getHeight() - statusBarHeight;
                        wvDetail.setLayoutParams(layoutParams2);
                        initLoad();
                    }
                });
            }
        });
    }

    //计算是否含有底部虚拟按键
    public static int navigationBarExist(WindowManager windowManager)
    {
        // Returns the pixel gap between the full display size and the usable size, or 0 when they
        // match. Width is compared first so that a side bar in landscape is found. For example,
        // real 1080×2340 and usable 1080×2214 give a width gap of 0 and then a height gap of 126.
        Display d = windowManager.getDefaultDisplay();
        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        d.getRealMetrics(realDisplayMetrics);

        int realHeight = realDisplayMetrics.heightPixels;
        int realWidth = realDisplayMetrics.widthPixels;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        d.getMetrics(displayMetrics);

        int displayHeight = displayMetrics.heightPixels;
        int displayWidth = displayMetrics.widthPixels;

        int offset = realWidth - displayWidth;
        // A zero or negative width gap means no side bar, so the height gap is returned instead.
        if (offset <= 0)
        {
            offset = realHeight - displayHeight;
        }
        return offset;
    }

    /**
     * Routes two request codes: the file chooser started by onShowFileChooser, and the scanner
     * started by scanToH5. All other codes go to the default handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == FILECHOOSER_RESULTCODE)
        {
            if (Activity.RESULT_OK == resultCode)
            {
                // With no pending page callback there is nowhere to send the picked file, so the
                // result is dropped.
                if (null == mUploadMessage)
                {
                    return;
                }
                Uri result = null;
                // Chooses between the camera and a picked file. If a file exists at the capture
                // URI's path, that URI is used; otherwise the chooser's data URI is taken, for
                // example from a gallery pick.
                File file = new File(mCapturedImageURI.getPath());
                if (!file.exists())
                {
                    if (intent != null)
                    {
                        if (resultCode == RESULT_OK)
                        {
                            result = intent.getData();
                        }
                    }
                }
                else
                {
                    //使用Default模式拍照的时候
                    result = mCapturedImageURI;
                }
                // When neither branch produced a URI, the capture URI is used, so the page always
                // gets a one-element array on RESULT_OK.
                if (result == null)
                {
                    result = mCapturedImageURI;
                }
                mUploadMessage.onReceiveValue(new Uri[]{result});
                mUploadMessage = null;
            }
            else
            {
                // A cancelled chooser still answers the callback, with an empty array, so the
                // WebView can open the file input again later.
                mUploadMessage.onReceiveValue(new Uri[]{});
                mUploadMessage = null;
            }
        }
        else if (requestCode == SCAN_CODE)
        {
            if (resultCode == RESULT_OK)
            {
                // Removes control and other invisible characters from the scanned text. The
                // trimmed result is then passed as a JSON string, so quotes in the code stay
                // inside the ScanrebackData argument.
                String result = intent.getStringExtra("scan_result");
                result = result.replaceAll("\\p{C}","");
                wvDetail.evaluateJavascript("ScanrebackData(" + gson.toJson(result.trim()) + ")", null);
                // A handled scan returns here. A cancelled scan falls through to the default
                // handling below.
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Sets up the offline banner, the WebView settings, the intent URLs, the network service
     * binding, the delayed first load and the version check.
     */
    private void initData()
    {
        tvNetworkState = findViewById(R.id.tv_network_state);
        tvNetworkState.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Settings.ACTION_WIRELESS_SETTINGS);
                startActivity(intent);
            }
        });
        // Settings and the JS bridge are applied before any URL loads. The load itself waits for
        // the layout pass in initStatusBar.
        initWebView(wvDetail);

        home_url = getIntent().getStringExtra(HOME_URL);
        login_url = getIntent().getStringExtra(LOGIN_URL);
        activity_url = getIntent().getStringExtra(ACTIVITY_URL);

        //绑定后台服务，检查网络状态
        Intent serviceIntent = new Intent(this, ReceiveMsgService.class);
        // BIND_AUTO_CREATE starts the service if it is not running. onServiceConnected then
        // registers the state callback, and onDestroy unbinds this same connection.
        bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        initStatusBar();

        updateUtil = new UpdateUtil(MainActivity.this, false);
        // getVersion is called only while the static ApiUtil.IsVersionChecked flag is false.
        // Nothing in this class sets the flag.
        if (!ApiUtil.IsVersionChecked)
        {
            updateUtil.getVersion();
        }
    }

    /**
     * Chooses the page for this window. A child window loads HOME_URL as given. A root window
     * prefers LOGIN_URL, then ACTIVITY_URL, then the bundled index page.
     */
    protected void initLoad()
    {
        if (TextUtils.isEmpty(home_url))
        {
            String tempUrl = "file:///android_asset/www/index.html";
            if (!TextUtils.isEmpty(login_url))
            {
                tempUrl = login_url.toLowerCase().startsWith("http") ? login_url : "file:///android_asset/www/" + login_url;
            }
            else if (!TextUtils.isEmpty(activity_url))
            {
                tempUrl = activity_url.toLowerCase().startsWith("http") ? activity_url : "file:///android_asset/www/" + activity_url;
            }
            wvDetail.loadUrl(tempUrl);
            // The root window turns off swipe-back, so the gesture cannot dismiss the bottom of
            // the stack.
            setSwipeBackEnable(false);
        }
        else
        {
            setSwipeBackEnable(true);
            wvDetail.loadUrl(home_url);
        }
    }

    /**
     * Creates the pay WebView only once and keeps it GONE inside rootView, so the Alipay form runs
     * without being shown.
     */
    protected void initPayWebView()
    {
        if (payWebView == null)
        {
            payWebView = new WebView(this);
            payWebView.setVisibility(View.GONE);
            RelativeLayout rel = findViewById(R.id.rootView);
            rel.addView(payWebView);
            initWebView(payWebView);
        }
    }

    /**
     * Applies the same settings and bridge to wvDetail and payWebView: JavaScript, wide viewport,
     * DOM, database and app cache, geolocation, fixed 100% text zoom, and the clients below.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void initWebView(WebView wv)
    {
        WebSettings webSettings = wv.getSettings();
        webSettings.setJavaScriptEnabled(true);
        //支持Viewport属性，让WebView支持HTML里面的Viewport标签。
        webSettings.setUseWideViewPort(true);
        //设置是否使用概览模式加载页面。当使用一个没有提供一个Viewport标签的页面时，以概览模式加载页面（会缩小内容以适应屏幕宽度）
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.LOW); //设置渲染优先级

        //设置缓存模式
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true); // 开启 DOM storage API 功能
        webSettings.setDatabaseEnabled(true);   //开启 database storage API 功能
        // APP_CACHE_DIRNAME starts with a slash, so this path is the app's files directory plus
        // /webcache. Database, app-cache and geolocation data all share it.
        String cacheDirPath = getFilesDir().getAbsolutePath() + APP_CACHE_DIRNAME;
        webSettings.setDatabasePath(cacheDirPath); //设置  database 缓存路径
        webSettings.setAppCachePath(cacheDirPath); //设置  Application Caches 缓存目录
        webSettings.setAppCacheEnabled(true); // 开启 Application Caches 功能

        //允许定位
        webSettings.setGeolocationEnabled(true);
        webSettings.setGeolocationDatabasePath(cacheDirPath);

        //设置webview文本大小的百分比
        webSettings.setTextZoom(100);

        //注入java方法到js全局对象名appJsContext
        wv.addJavascriptInterface(new JsInterface(), "appJsContext");

        wv.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                // The IsFirstRun flag in the yjtkmyj preferences is true only until the first
                // finished page load. At that point agreement() runs once and the flag is saved as
                // false, so later loads and later windows skip it.
                final SharedPreferences sp = getSharedPreferences("yjtkmyj", MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();

                Boolean isFirstEnter = sp.getBoolean("IsFirstRun", true);
                if (isFirstEnter)
                {
                    Log.i("YjtMainActivity", "use");
                    wvDetail.evaluateJavascript("javascript:agreement()", null);

                    editor.putBoolean("IsFirstRun", false);
                    editor.apply();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url)
            {
                // Converting to upper case once makes the scheme and host tests ignore case. The
                // original url is still used for the rewrite and the intents.
                String tempUrl = url.toUpperCase();
                if (tempUrl.startsWith("HTTP://WWW.SHOP-PORTAL.EXAMPLE") && tempUrl.contains("LP=APP"))
                {
                    Intent intent = new Intent();
                    String[] arr = url.replace("http://www.shop-portal.example/WAP/", "file:///android_asset/www/").split("\\?");
                    // String.replace works on literal text here, so each backslash-plus pair
                    // becomes a plain plus.
                    String realUrl = (arr[0].toLowerCase() + "?" + arr[1]).replace("\\+", "+");
                    intent.putExtra(HOME_URL, realUrl);
                    intent.setClass(MainActivity.this, MainActivity.class);
                    startActivity(intent);
                    return true;
                }
                else if (tempUrl.startsWith("MAILTO:") ||
                        tempUrl.startsWith("GEO:") ||
                        tempUrl.startsWith("TEL:"))
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url));
                    startActivity(intent);
                    return true;
                }


                if (null == url)
                {
                    return false;
                }
                // PayTask checks whether the URL is an Alipay H5 cashier URL. If it takes the URL,
                // onPayResult reports the outcome later, and its WebView work is posted with
                // runOnUiThread.
                PayTask task = new PayTask(MainActivity.this);
                boolean isIntercepted = task.payInterceptorWithUrl(url, true, new H5PayCallback()
                {
                    @Override
                    public void onPayResult(final H5PayResultModel h5PayResultModel)
                    {
                        // Result code 9000 with a non-empty return URL loads that URL in the main
                        // page. Code 9000 with no return URL does nothing. Any other code shows a
                        // mui alert in the page.
                        if (h5PayResultModel.getResultCode().equals("9000"))
                        {
                            final String tempUrl = h5PayResultModel.getReturnUrl();
                            if (!TextUtils.isEmpty(tempUrl))
                            {
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        wvDetail.loadUrl(tempUrl);
                                    }
                                });
                            }
                        }
                        else
                        {
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    wvDetail.evaluateJavascript("mui.alert('未支付成功');", null);
                                }
                            });
                        }
                    }
                });

                // 支付宝支付结果将通过该返回地址的方式返回。
                // 商户需要在中间页面中调用"window.location.href"
                // 或者"window.location.replace"方法,
                // 触发URL Scheme以使中间页面自身关闭在webview中打开的前端收银台页面
                //如果商户拦截的地址是alipays://platformapi/startApp开头的URL Scheme，那么唤起支付宝并且完成支付操作
                if (isIntercepted)
                {
                    return true;
                }

                if (url.startsWith("yjtshare://"))
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            IWXAPI api = WXAPIFactory.createWXAPI(MainActivity.this, null);
                            api.registerApp(Constants.AppId);

                            PayReq payReq = new PayReq();
                            payReq.appId = Constants.AppId;
                            // Each field starts as an empty string, so a parameter missing from
                            // the link is sent as "" and not as null.
                            payReq.partnerId = "";
                            payReq.prepayId = "";
                            payReq.packageValue = Constants.PackageValue;
                            payReq.nonceStr = "";
                            payReq.timeStamp = "";
                            payReq.sign = "";

                            // Everything after the first question mark is parsed. With no question
                            // mark, indexOf gives -1 and the whole URL is parsed as the query.
                            int queryStart = url.indexOf("?");
                            String query = url.substring(queryStart + 1);
                            String[] params = query.split("&");
                            for (String param : params)
                            {
                                String[] keyValue = param.split("=");
                                // A pair that does not split into exactly two parts, such as a key
                                // with no value, is skipped, and its field keeps the default.
                                if (keyValue.length == 2)
                                {
                                    String strValue = keyValue[1];
                                    // Plus signs become spaces before decoding, which matches form
                                    // encoding. An encoded %2B still decodes to a literal plus
                                    // afterwards.
                                    strValue = strValue.replace("+", " ");
                                    try
                                    {
                                        strValue = URLDecoder.decode(strValue, "UTF-8");
                                    }
                                    catch (UnsupportedEncodingException e)
                                    {
                                        e.printStackTrace();
                                    }

                                    if (keyValue[0].equals("partnerid"))
                                    {
                                        payReq.partnerId = strValue;
                                    }
                                    else if (keyValue[0].equals("prepayid"))
                                    {
                                        payReq.prepayId = strValue;
                                    }
                                    else if (keyValue[0].equals("noncestr"))
                                    {
                                        payReq.nonceStr = strValue;
                                    }
                                    else if (keyValue[0].equals("timestamp"))
                                    {
                                        payReq.timeStamp = strValue;
                                    }
                                    else if (keyValue[0].equals("sign"))
                                    {
                                        payReq.sign = strValue;
                                    }
                                    else if (keyValue[0].equals("redirect_url"))
                                    {
                                        // Stored for userEventBus, which loads it after a
                                        // successful weixinPay event.
                                        weixinPayMessage = strValue;
                                    }
                                }
                            }
                            // The payment result does not come back here. userEventBus acts on a
                            // later weixinPay event.
                            api.sendReq(payReq);
                        }
                    });
                    return true;
                }
                else if (url.startsWith("weixin://") || url.startsWith("alipays://") || url.startsWith("mailto://") || url.startsWith("tel://"))
                {

                    try
                    {
                        Intent weixin = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(weixin);
                        return true;
                    }
                    catch (Exception e)
                    {
                        return false;
                    }
                }
                return false;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
            {
                // Any certificate error stops the load instead of continuing.
                handler.cancel();// 证书校验失败时拒绝加载
            }

            @Override
            public void onReceivedError(final WebView wv, int errorCode, String description, final String failingUrl)
            {
                // Each load error records the URL and opens a warning with Cancel and Reload
                // buttons. Reload reloads the WebView that reported the error.
                mFailingUrl = failingUrl;
                super.onReceivedError(wv, errorCode, description, failingUrl);
                //手动UI线程弹出提示框
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        promptDialog.showWarnAlert("加载中出现错误", new PromptButton("取消", new PromptButtonListener()
                        {
                            @Override
                            public void onClick(PromptButton button)
                            {
                                promptDialog.dismiss();
                            }
                        }), new PromptButton("重新加载", new PromptButtonListener()
                        {
                            @Override
                            public void onClick(PromptButton button)
                            {
                                promptDialog.dismiss();
                                wv.reload();
                            }
                        }));
                    }
                });
            }
        });

        wv.setWebChromeClient(new WebChromeClient()
        {
            //配置权限（同样在WebChromeClient中实现）
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
            {
                // Grants geolocation to every origin without asking the user. The false third
                // argument means the grant is not remembered, so this prompt path runs again on
                // the next request.
                callback.invoke(origin, true, false);//注意个函数，第二个参数就是是否同意定位权限，第三个是是否希望内核记住
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            // For Android 5.0+
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams)
            {
                // Treats every file input as an image request and offers the camera capture intent
                // next to the content picker. The choice comes back in onActivityResult under
                // FILECHOOSER_RESULTCODE.
                mUploadMessage = filePathCallback;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                Intent chooserIntent = Intent.createChooser(i, "完成操作需要使用");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                        new Parcelable[]{getCaptureIntent()});
                startActivityForResult(chooserIntent,
                        FILECHOOSER_RESULTCODE);
                // Returning true tells the WebView that filePathCallback will be answered later by
                // onActivityResult.
                return true;
            }
        });
    }

    // 获取照相的Intent
    private Intent getCaptureIntent()
    {
        // Builds a new timestamped JPEG path in a temp folder under the app's external files
        // directory. Its URI is stored in mCapturedImageURI before the camera intent is returned,
        // so onActivityResult can look for the photo there.
        File imageStorageDir = new File(getExternalFilesDir(null), "temp");
        if (!imageStorageDir.exists() && !imageStorageDir.mkdirs())
        {
            // If the folder cannot be created, only a toast is shown, and the intent is still
            // built.
            Toast.makeText(this, "创建临时文件夹失败", Toast.LENGTH_SHORT).show();
        }
        File file = new File(imageStorageDir + File.separator + "IMG_"
                + System.currentTimeMillis() + ".jpg");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) // API < 24
        {
            mCapturedImageURI = Uri.fromFile(file);
        }
        else //API >= 24
        {
            mCapturedImageURI = FileProvider.getUriForFile(this, this.getPackageName() + ".myprovider", file);
        }
        final Intent captureIntent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
        // Read and write grants let the camera app write to the content URI.
        captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return captureIntent;
    }

    /**
     * Reached when the root window restarts itself with exit=true, CLEAR_TOP and SINGLE_TOP from
     * onBackPressed. Every window above it has been cleared, and finishing it closes the app's
     * stack.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        if (intent != null)
        {
            boolean exit = intent.getBooleanExtra("exit", false);
            if (exit)
            {
                finish();
            }
        }
    }

    /**
     * Does nothing unless promptDialog.onBackPressed() returns true. When it does, back goes
     * through web history first, then the double-press exit on the root window, then a plain
     * finish for a child window.
     */
    @Override
    public void onBackPressed()
    {
        if (promptDialog.onBackPressed())
        {
            if (wvDetail.canGoBack())
            {
                wvDetail.goBack();
            }
            else if (TextUtils.isEmpty(home_url))
            {
                if (!isSecondPressed)
                {
                    Toast.makeText(this, "再按一次返回键退出APP", Toast.LENGTH_SHORT).show();
                    isSecondPressed = true;
                    // Plain Timer that clears the flag after 2000 ms, so a second press must come
                    // within two seconds.
                    new Timer().schedule(new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            isSecondPressed = false;
                        }
                    }, 2000);
                }
                else
                {
                    // Restarting the root instance with CLEAR_TOP and SINGLE_TOP sends this intent
                    // to onNewIntent, which sees the exit extra and finishes.
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.putExtra("exit", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
            }
            else
            {
                // A child window closes with the slide-out-to-right animation, the reverse of the
                // slide-in that openWindow uses.
                finish();
                overridePendingTransition(0, R.anim.slide_out_to_right);
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Keeps the main page's WebView in step with the activity lifecycle.
        wvDetail.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        wvDetail.onResume();
    }

    @Override
    protected void onDestroy()
    {
        // Releases what onCreate and initData set up: the EventBus registration, the service
        // binding and the location client.
        super.onDestroy();
        wvDetail.onPause();
        wvDetail.stopLoading();
        EventBus.getDefault().unregister(this);
        unbindService(serviceConnection);
        mLocationClient.onDestroy();
        promptDialog.onBackPressed();
    }

    /**
     * 来自于js的窗口事件
     *
     * @param userEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void userEventBus(final H5Event userEvent)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (!TextUtils.isEmpty(userEvent.MessageType) && userEvent.MessageType.equals("weixinPay"))
                {
                    // Only the window that parsed a redirect_url has a non-empty value. It is
                    // cleared before the message is checked, so a failed payment does not leave it
                    // behind for a later event.
                    if (!weixinPayMessage.equals(""))
                    {
                        String msgUrl = weixinPayMessage;
                        weixinPayMessage = "";
                        if (userEvent.Message.equals("支付成功"))
                        {
                            wvDetail.loadUrl(msgUrl);
                        }
                    }
                }
                else
                {
                    wvDetail.evaluateJavascript("window.onReceiveWindowEvent(" + userEvent.Message + ")", new ValueCallback<String>()
                    {
                        @Override
                        public void onReceiveValue(String value)
                        {
                            Log.i("evaluateJavascript", value);
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows a Cancel / Save Image sheet. Saving fetches or decodes src in the background and
     * writes the bitmap to the system image store on the UI thread.
     */
    public void showSaveImageAlert(final String src)
    {
        promptDialog.showAlertSheet(null, true, new PromptButton("取消", new PromptButtonListener()
        {
            @Override
            public void onClick(PromptButton button)
            {
                promptDialog.dismiss();
            }
        }), new PromptButton("保存图片", new PromptButtonListener()
        {
            @Override
            public void onClick(PromptButton button)
            {
                promptDialog.dismissImmediately();
                // A new PromptDialog, which shadows the field, reports the save result after the
                // sheet is closed.
                final PromptDialog promptDialog = new PromptDialog(MainActivity.this);
                getBitmapFromUrlOrBase64(src, new GetBitmapFromUrlListener()
                {
                    @Override
                    public void onGetBitmap(final Bitmap bitmap)
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (bitmap != null)
                                {
                                    String url = null;
                                    try
                                    {
                                        // insertImage returns the new content URI as a string, or
                                        // null when the insert fails.
                                        url = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "", "");
                                    }
                                    catch (Exception ex)
                                    {
                                        promptDialog.showWarn(ex.getMessage());
                                    }

                                    if (url != null)
                                    {
                                        Uri uri = Uri.parse(url);
                                        // A media scan broadcast for the new URI lets gallery apps
                                        // pick up the saved image.
                                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                                        promptDialog.showSuccess("保存成功");
                                    }
                                }
                                else
                                {
                                    promptDialog.showWarn("保存失败");
                                }
                            }
                        });
                    }
                });
            }
        }));
    }

    /**
     * 根据URL或Base64数据在后台线程获取Bitmap，并交给监听器
     *
     * @param src
     * @param listener
     */
    public void getBitmapFromUrlOrBase64(final String src, final GetBitmapFromUrlListener listener)
    {
        // Runs on a new thread because network access is not allowed on the main thread. The
        // listener is called on that same thread, so callers move to the UI thread themselves. A
        // failed decode or download passes null.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Bitmap bitmap = null;
                // Only sources that contain the PNG data-URL marker are decoded here. Every other
                // value is opened as a URL.
                if (src.contains("data:image/png;base64"))
                {
                    try
                    {
                        // Removes only the marker text before decoding the rest as Base64.
                        String base64 = src.replace("data:image/png;base64", "");
                        byte[] decodedString = Base64.decode(base64, Base64.DEFAULT);
                        bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    try
                    {
                        HttpURLConnection conn = (HttpURLConnection) new URL(src).openConnection();
                        conn.setDoInput(true);
                        conn.connect();
                        InputStream is = conn.getInputStream();
                        bitmap = BitmapFactory.decodeStream(is);
                        is.close();
                        conn.disconnect();
                    }
                    catch (MalformedURLException e)
                    {
                        e.printStackTrace();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }

                // Every caller in this class passes a listener, so the result normally goes to
                // onGetBitmap.
                if (listener != null)
                {
                    listener.onGetBitmap(bitmap);
                }
                else
                {
                    bitmap.recycle();
                }
            }
        }).start();
    }

    /**
     * 分辨率压缩
     *
     * @param bmp
     * @param maxSize
     * @return
     */
    private Bitmap compressImage(Bitmap bmp, int maxSize)
    {
        // Encodes as JPEG at quality 100. While the encoding is larger than maxSize, it decodes
        // that encoding at half width and height and encodes again. For example, with maxSize
        // 32768, an 800×800 image of 120 KB is tried at 400×400, then at 200×200, and the loop
        // stops once the output is under 32 KB.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int options = 100;
        bmp.compress(Bitmap.CompressFormat.JPEG, options, baos);
        while (baos.toByteArray().length > maxSize)
        {
            ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
            BitmapFactory.Options newOpts = new BitmapFactory.Options();
            newOpts.inJustDecodeBounds = false;
            // inSampleSize 2 halves each dimension, so each pass keeps a quarter of the pixels.
            newOpts.inSampleSize = 2;
            bmp = BitmapFactory.decodeStream(isBm, null, newOpts);
            baos.reset();
            bmp.compress(Bitmap.CompressFormat.JPEG, options, baos);
        }
        return bmp;
    }

    /**
     * 根据Uri获取绝对路径
     *
     * @param uri
     * @param contentResolver
     * @return
     */
    private String getAbsolutePathFromUri(Uri uri,
                                          ContentResolver contentResolver) {
        // Reads the DATA column from the first row of the query for the given URI and closes the
        // cursor before returning.
        String filePath = null;
        String[] filePathColumn = {MediaStore.MediaColumns.DATA};
        Cursor cursor = contentResolver.query(uri, filePathColumn,
                null, null, null);
        cursor.moveToFirst();
        filePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
        cursor.close();
        return filePath;
    }

    /**
     *  初始化定位服务
     *
     */
    protected void initLocation()
    {
        //初始化client
        mLocationClient = new AMapLocationClient(getApplicationContext());
        // The listener turns each fix into a LocationInfo and passes it as a JSON object to
        // window.onGetLocation. On success the page gets the address parts; on failure it gets
        // success false and the error text. The options below ask for a single high-accuracy fix
        // with address, refuse mock locations and set a 10000 ms network timeout.
        mLocationListener = new AMapLocationListener()
        {
            @Override
            public void onLocationChanged(AMapLocation location)
            {
                LocationInfo locationInfo = new LocationInfo();

                if (location.getErrorCode() == AMapLocation.LOCATION_SUCCESS)
                {
                    locationInfo.success = true;
                    locationInfo.address = location.getAddress();
                    locationInfo.country = location.getCountry();
                    locationInfo.province = location.getProvince();
                    locationInfo.city = location.getCity();
                    locationInfo.district = location.getDistrict();
                    locationInfo.street = location.getStreet();
                    locationInfo.streetNum = location.getStreetNum();
                }
                else
                {
                    locationInfo.success = false;
                    locationInfo.errorMessage = location.getErrorInfo();
                }
                String str = gson.toJson(locationInfo);
                wvDetail.evaluateJavascript("window.onGetLocation(" + str + ")", null);
            }
        };
        //设置定位回调监听
        mLocationClient.setLocationListener(mLocationListener);

        //定位配置
        AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
        //设置为单次定位
        mLocationOption.setOnceLocation(true);
        //设置返回地址信息
        mLocationOption.setNeedAddress(true);
        //设置是否允许模拟位置
        mLocationOption.setMockEnable(false);
        //超时时间，单位是毫秒
        mLocationOption.setHttpTimeOut(10000);
        //设置定位模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置定位参数
        mLocationClient.setLocationOption(mLocationOption);
    }

    /**
     *  开启定位
     *
     */
    protected void startLocation()
    {
        // Stops any running request before starting a new one, so each getLocation call asks for a
        // new single fix.
        mLocationClient.stopLocation();
        mLocationClient.startLocation();
    }

    /**
     * js交互对象
     */
    class JsInterface
    {
        /**
         * Posts the text as an H5Event with no MessageType. userEventBus in every open window
         * therefore forwards it to window.onReceiveWindowEvent.
         */
        @JavascriptInterface
        public void postWindowEvent(final String data)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    H5Event userEvent = new H5Event();
                    // Literal replace: each backslash-plus pair becomes a plain plus.
                    userEvent.Message = data.replace("\\+", "+");
                    EventBus.getDefault().post(userEvent);
                }
            });
        }

        /**
         * Color.parseColor needs a form such as #RRGGBB for topColor. A fontColor other than light
         * or dark leaves the status bar mode unchanged.
         */
        @JavascriptInterface
        public void getColor(final String topColor, final String fontColor)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    View rootView = findViewById(R.id.rootView);
                    rootView.setBackgroundColor(Color.parseColor(topColor));

                    if (fontColor.equals("light"))
                    {
                        StatusBarUtil.setLightMode(MainActivity.this);
                    }
                    else if (fontColor.equals("dark"))
                    {
                        StatusBarUtil.setDarkMode(MainActivity.this);
                    }
                }
            });
        }

        /**
         * Opens the URL as a new child window on top of this one. HOME_URL is loaded as given, and
         * the window slides in from the right.
         */
        @JavascriptInterface
        public void openWindow(final String url)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Intent intent = new Intent();
                    intent.putExtra(HOME_URL, url.replace("\\+", "+"));
                    intent.setClass(MainActivity.this, MainActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_from_right, 0);
                }
            });
        }

        /**
         * Only child windows close themselves. On the root window, whose home_url is empty, this
         * call does nothing.
         */
        @JavascriptInterface
        public void closeWindow()
        {
            if (!TextUtils.isEmpty(home_url))
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        finish();
                        overridePendingTransition(0, R.anim.slide_out_to_right);
                    }
                });
            }
        }

        /**
         * Goes through the same path as the hardware back key, including web history and
         * double-press exit.
         */
        @JavascriptInterface
        public void back()
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    MainActivity.this.onBackPressed();
                }
            });
        }

        /**
         * Opens the save sheet for an image URL or PNG data URL from the page.
         */
        @JavascriptInterface
        public void saveImage(final String src)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    MainActivity.this.showSaveImageAlert(src);
                }
            });
        }

        /**
         * Shares a web page to WeChat with a thumbnail made from imageUrl. If the image cannot be
         * loaded, nothing is shared. A scene other than the three known names falls back to a chat
         * share.
         */
        @JavascriptInterface
        public void weixinShare(final String title, final String description,
                                final String imageUrl, final String url, final String scene)
        {

            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    getBitmapFromUrlOrBase64(imageUrl, new GetBitmapFromUrlListener()
                    {
                        @Override
                        public void onGetBitmap(final Bitmap bmp)
                        {
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // 图片下载或解码失败时不分享
                                    if (bmp == null)
                                    {
                                        return;
                                    }
                                    IWXAPI api = WXAPIFactory.createWXAPI(MainActivity.this, null);
                                    api.registerApp(Constants.AppId);

                                    // The thumbnail is reduced by compressImage to at most 32768
                                    // bytes of JPEG before it becomes thumbData.
                                    Bitmap tempBmp = MainActivity.this.compressImage(bmp, 32768);
                                    // 设置缩略图
                                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                                    tempBmp.compress(Bitmap.CompressFormat.JPEG, 100, os);

                                    //初始化 WXWebpageObject，填写url
                                    WXWebpageObject webpage = new WXWebpageObject();
                                    webpage.webpageUrl = url;

                                    //用 WXWebpageObject 对象初始化一个 WXMediaMessage 对象
                                    WXMediaMessage msg = new WXMediaMessage(webpage);
                                    msg.title = title;
                                    msg.description = description;
                                    msg.thumbData = os.toByteArray();

                                    // Both bitmaps are recycled once the thumbnail bytes are
                                    // copied. tempBmp differs from bmp only when compressImage had
                                    // to shrink it.
                                    bmp.recycle();
                                    if (tempBmp != bmp)
                                    {
                                        tempBmp.recycle();
                                    }

                                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                                    req.message = msg;
                                    int weixinScene = SendMessageToWX.Req.WXSceneSession;
                                    if (scene.equals("对话"))
                                    {
                                        weixinScene = SendMessageToWX.Req.WXSceneSession;
                                    }
                                    else if (scene.equals("朋友圈"))
                                    {
                                        weixinScene = SendMessageToWX.Req.WXSceneTimeline;
                                    }
                                    else if (scene.equals("收藏"))
                                    {
                                        weixinScene = SendMessageToWX.Req.WXSceneFavorite;
                                    }

                                    req.scene = weixinScene;
                                    api.sendReq(req);
                                }
                            });
                        }
                    });
                }
            });
        }

        /**
         * Loads the HTML form into the hidden pay WebView. Its navigations then reach
         * shouldOverrideUrlLoading, where PayTask can take the cashier URL.
         */
        @JavascriptInterface
        public void alipayH5(final String form)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    initPayWebView();
                    payWebView.loadData(form, "text/html", "UTF-8");
                }
            });
        }

        @JavascriptInterface
        public void errorReload()
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Reloads the main page, for example from an error page inside the app.
                    wvDetail.reload();
                }
            });
        }

        @JavascriptInterface
        public void getLocation()
        {
            // The result reaches the page later through window.onGetLocation from the location
            // listener.
            startLocation();
        }

        @JavascriptInterface
        public String getAppVersion()
        {
            // Returns synchronously to the calling script. If the package cannot be found, it
            // returns a fixed message instead of a version.
            PackageManager packageManager = getPackageManager();
            try
            {
                // 获取当前应用的版本名
                return packageManager.getPackageInfo(getPackageName(), 0).versionName;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                return "未获取到版本号";
            }
        }

        @JavascriptInterface
        public void scanToH5(String tag)
        {
            // The scan result comes back in onActivityResult under SCAN_CODE and is passed to the
            // page's ScanrebackData.
            Intent intent = new Intent();
            intent.setClass(MainActivity.this, CaptureActivity.class);
            startActivityForResult(intent, SCAN_CODE);
        }

        @JavascriptInterface
        public String getLocalEndpoint()
        {
            // Gives pages the base path of the bundled www folder, the same prefix that initLoad
            // and the portal rewrite use.
            return "file:///android_asset/www/";
        }
    }

    private static final String APP_CACHE_DIRNAME = "/webcache"; //缓存路径

    /**
     * Gson writes fields by name, so these names are the JSON keys the page receives. The strings
     * default to empty instead of null, so Gson writes every key.
     */
    class LocationInfo
    {
        String country = "";
        String province = "";
        String city = "";
        String district = "";
        String street = "";
        String streetNum = "";
        String address = "";
        boolean success = true;
        String errorMessage = "";
    }

    /**
     * Message is either script text for window.onReceiveWindowEvent or a payment outcome.
     * MessageType chooses the path in userEventBus.
     */
    public static class H5Event
    {
        public String Message;
        public String MessageType;
    }

    /**
     * Created while the activity is constructed, so it runs on the main looper. Message 1 (online)
     * hides the banner and message 2 (offline) shows it, which keeps view changes on the UI
     * thread.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message message)
        {

            super.handleMessage(message);
            switch (message.what)
            {
                case 1:
                    tvNetworkState.setVisibility(View.GONE);
                    break;
                case 2:
                    tvNetworkState.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    /**
     * Receives the decoded bitmap, or null on failure, on the background thread used by
     * getBitmapFromUrlOrBase64.
     */
    public interface GetBitmapFromUrlListener
    {
        void onGetBitmap(Bitmap bitmap);
    }

    /**
     * Connects to ReceiveMsgService and turns its connect-state reports into Handler messages.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            //返回一个MsgService对象
            ReceiveMsgService.MyBinder binder = (ReceiveMsgService.MyBinder) service;
            mReceiveMsgService = binder.getService();

            //注册回调接口来接收网络连接状态的变化
            mReceiveMsgService.setOnGetConnectState(new ReceiveMsgService.GetConnectState()
            {
                @Override
                public void GetState(boolean state)
                {
                    // Only a change of state sends a message, so repeated reports of the same
                    // state are ignored.
                    if (connectState != state)
                    {
                        connectState = state;
                        if (connectState)
                        {
                            handler.sendEmptyMessage(1);
                        }
                        else
                        {
                            handler.sendEmptyMessage(2);
                        }
                    }
                }
            });
            // Asks for a first check after the callback is set, so that report reaches GetState.
            mReceiveMsgService.CheckNetWorkState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {

        }
    };
}
