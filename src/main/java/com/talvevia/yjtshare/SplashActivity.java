/*
 * Shows a launch screen that fetches the login state, shows a remote splash image and then opens
 * MainActivity. The WebView loads a bundled HTML page, and when script there calls postWindowEvent
 * through the appJsContext bridge with a token and API base URL, getLoginData sends the request on
 * a worker thread. onGetLoginData then stores the URLs and login flag, loads the image and reveals
 * a skip label. The skip labels, the countdown or a tap on the image can each leave the screen,
 * and the shared isInited flag lets only the first of them start MainActivity.
 */
package com.talvevia.yjtshare;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jaeger.library.StatusBarUtil;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.talvevia.yjtshare.kmyj.R;
import com.talvevia.yjtshare.util.ApiUtil;
import com.talvevia.yjtshare.util.LoginBean;

import me.leefeng.promptlibrary.PromptButton;
import me.leefeng.promptlibrary.PromptButtonListener;
import me.leefeng.promptlibrary.PromptDialog;
import retrofit2.Call;
import retrofit2.HttpException;
import retrofit2.Response;

public class SplashActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String APP_CACHE_DIRNAME = "/webcache";

    /**
     * activityUrl, mainUrl, imageUrl and isLogin keep these defaults until onGetLoginData copies
     * them from the login response; until then a tap on the image does nothing.
     */
    String activityUrl = "";
    String mainUrl = "";
    String imageUrl = "";
    boolean isLogin = false;
    /**
     * Seconds left on the countdown; startClocking's worker thread lowers it once per second and
     * shows it on tv_jump_to_go2, so from 4 the label reads 3, 2, 1, 0 and initData runs about
     * four seconds after the start.
     */
    private int clock = 4;
    //是否已经初始化（防止点击跳过和倒计时事件同时发生引发的冲突）
    private boolean isInited = false;
    /**
     * 状态栏高度
     */
    private int statusBarHeight = 0;
    WebView wvDetail;
    ImageView iv_splash_image;
    TextView tv_jump_to_go;
    TextView tv_jump_to_go2;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 需要设置这个 flag 才能调用 setStatusBarColor 来设置状态栏颜色
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // 取消半透明状态栏
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // 半透明导航栏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

            // 设置状态栏颜色
            // 因为要把状态栏文字颜色改为黑色所以这里设置成了透明色
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        //设置App名称
        Constants.setAppName(getResources().getString(R.string.app_name));
        wvDetail = findViewById(R.id.wv_detail);
        // The bridge must be registered before initLoad loads the page, which only happens after
        // the first layout below.
        initWebView(wvDetail);
        //先获取状态栏高度，调用initLoad
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen",
                "android");
        // If the platform has no status_bar_height dimension the id is 0, statusBarHeight stays 0
        // and the WebView later gets the full root height; light mode (dark status bar text) is
        // only set when the height was found.
        if (resourceId > 0) {
            //获取status_bar_height资源的ID
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            StatusBarUtil.setLightMode(SplashActivity.this);
        }
        //图片设置
        iv_splash_image = findViewById(R.id.iv_splash_image);
        tv_jump_to_go = findViewById(R.id.tv_jump_to_go);
        tv_jump_to_go2 = findViewById(R.id.tv_jump_to_go2);
        iv_splash_image.setOnClickListener(this);
        tv_jump_to_go.setOnClickListener(this);
        tv_jump_to_go2.setOnClickListener(this);

        // The skip labels stay hidden until the login response arrives, so neither can be tapped
        // before mainUrl is set.
        tv_jump_to_go.setVisibility(View.INVISIBLE);
        tv_jump_to_go2.setVisibility(View.INVISIBLE);
        final View rootView = findViewById(R.id.rootView);
        final View rootContentView = findViewById(R.id.rootContentView);

        // Heights are only known after the first layout pass, so sizing the views and loading the
        // page wait for it.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the resize and initLoad run once, not on every later layout.
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //内容高度 = 根布局高度 + 顶部内边距
                        ViewGroup.LayoutParams lp = rootContentView.getLayoutParams();
                        // For example, a root 2000 px high with a 60 px top padding gives a
                        // content height of 2060, and with a 63 px status bar the WebView gets
                        // 1937.
                        lp.height = rootView.getHeight() + rootContentView.getPaddingTop();
                        rootContentView.setLayoutParams(lp);
                        //重置Web高
                        ViewGroup.LayoutParams lp2 = wvDetail.getLayoutParams();
                        lp2.height = rootView.getHeight() - statusBarHeight;
                        wvDetail.setLayoutParams(lp2);
                        initLoad();
                    }
                });
            }
        });
    }

    @Override
    public void onBackPressed() {
        //禁止返回键关闭
    }

    protected void initLoad() {
        // The page is read from the app's assets; script in it can reach this activity through the
        // appJsContext bridge, whose getLocalEndpoint returns the same asset folder.
        wvDetail.loadUrl("file:///android_asset/www/launch_screen_to_confirm.html");//  加载Html标签数据
    }

    @Override
    public void onClick(View v) {
        // Both skip labels go to initData; a tap on the splash image opens the server's activity
        // page instead, but only when the response marked the user as logged in and gave a
        // non-empty url.
        switch (v.getId()) {
            case R.id.tv_jump_to_go2:
            case R.id.tv_jump_to_go: {
                initData();
                break;
            }
            case R.id.iv_splash_image: {
                if (!TextUtils.isEmpty(activityUrl) && isLogin) {
                    // Set before leaving so that a countdown still running on its thread finds
                    // isInited true in initData and does not start MainActivity a second time.
                    isInited = true;
                    Intent localIntent = new Intent();
                    // String.replace is literal here, not a regex: each backslash-plus pair in the
                    // URL becomes a plain plus.
                    localIntent.putExtra(MainActivity.ACTIVITY_URL, activityUrl.replace("\\+", "+"));
                    localIntent.setClass(this, MainActivity.class);
                    startActivity(localIntent);
                    overridePendingTransition(R.anim.slide_in_from_right, 0);
                    finish();
                }
                break;
            }
        }
    }

    //跳转到主页面
    private void initData() {
        // The first caller wins; later calls from the other skip label, the countdown or after an
        // image tap return here.
        if (isInited) {
            return;
        }
        isInited = true;
        Intent localIntent = new Intent();
        // MainActivity receives the main URL under LOGIN_URL, while the image path passes
        // ACTIVITY_URL instead.
        localIntent.putExtra(MainActivity.LOGIN_URL, mainUrl);
        localIntent.setClass(this, MainActivity.class);
        startActivity(localIntent);
        // Zero animations make the switch to MainActivity immediate, unlike the slide-in used
        // after an image tap.
        overridePendingTransition(0, 0);
        finish();
    }

    protected void initWebView(WebView webview) {
        WebSettings settings = webview.getSettings();

        settings.setJavaScriptEnabled(true);

        settings.setUseWideViewPort(true);//适应屏幕，自动缩放适应屏幕
        settings.setLoadWithOverviewMode(true);//缩放至屏幕大小

        settings.setRenderPriority(WebSettings.RenderPriority.LOW);

        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // One folder under the app's internal files directory holds the WebView database, app
        // cache and geolocation data.
        final String cacheDirPath = getFilesDir().getAbsolutePath() + APP_CACHE_DIRNAME;

        settings.setDatabasePath(cacheDirPath);

        settings.setAppCachePath(cacheDirPath);
        settings.setAppCacheEnabled(true);

        settings.setGeolocationEnabled(true);
        settings.setGeolocationDatabasePath(cacheDirPath);

        //禁止文字大小变化
        settings.setTextZoom(100);

        // Registered under the name appJsContext, the object the page's script calls; JavaScript
        // is enabled above so those calls can run.
        webview.addJavascriptInterface(new JsInterface(), "appJsContext");

    }

    class JsInterface {
        @JavascriptInterface
        public String getLocalEndpoint() {
            return "file:///android_asset/www/";
        }

        @JavascriptInterface
        public void postWindowEvent(final String data) {
            // Expects the token and the API base URL joined by the literal text {spliter}; the
            // braces are escaped because split takes a regex, so "abc{spliter}base" gives token
            // abc and URL base.
            String[] tokenAndApiUrl = data.split("\\{spliter\\}");
            final String tempToken = tokenAndApiUrl[0];
            // Kept in the static ApiUtil.ApiUrl, so the value stays set for other code in the
            // process after this activity finishes.
            ApiUtil.ApiUrl = tokenAndApiUrl[1];
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getLoginData(ApiUtil.ApiUrl, tempToken);
                }
            });
        }

        @JavascriptInterface
        public void weixinShare(final String title, final String description, final String imageUrl, final String url, final String scene) {

        }

        @JavascriptInterface
        public void closeWindow() {

        }

        @JavascriptInterface
        public void back() {

        }

        @JavascriptInterface
        public void openWindow(final String url) {

        }

        @JavascriptInterface
        public void alipayH5(final String form) {

        }

        @JavascriptInterface
        public void saveImage(final String src) {

        }

        @JavascriptInterface
        public void errorReload() {

        }

        @JavascriptInterface
        public void getColor(String topColor, String fontColor) {

        }
    }

    /**
     * Runs on the UI thread with the parsed body; getLoginData turns a missing body into the login
     * error warning.
     */
    private void onGetLoginData(LoginBean loginBean) {
        if (loginBean != null) {
            //返回内容
            this.isLogin = loginBean.datas.login == 1;
            activityUrl = loginBean.datas.url;
            mainUrl = loginBean.datas.str;
            imageUrl = loginBean.datas.img;
            if (!TextUtils.isEmpty(imageUrl)) {
                // Success and failure of the image load end the same way, so an image that fails
                // to load still reveals the skip label and the launch goes on.
                Picasso.get().load(imageUrl).into(iv_splash_image, new Callback() {
                    @Override
                    public void onSuccess() {
                        // The app name set in onCreate picks the behaviour: the jljc app shows
                        // tv_jump_to_go and waits for a tap, the kmyj app shows tv_jump_to_go2 and
                        // starts the countdown, and any other name shows neither label.
                        if (Constants.app_name.equals(Constants.jljcAppName)) {
                            tv_jump_to_go.setVisibility(View.VISIBLE);
                        } else if (Constants.app_name.equals(Constants.kmyjAppName)) {
                            tv_jump_to_go2.setVisibility(View.VISIBLE);
                            startClocking();
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        if (Constants.app_name.equals(Constants.jljcAppName)) {
                            tv_jump_to_go.setVisibility(View.VISIBLE);
                        } else if (Constants.app_name.equals(Constants.kmyjAppName)) {
                            tv_jump_to_go2.setVisibility(View.VISIBLE);
                            startClocking();
                        }
                    }
                });
            } else {
                // Without an image URL nothing is loaded, but the same per-app label and countdown
                // choice is made at once.
                if (Constants.app_name.equals(Constants.jljcAppName)) {
                    tv_jump_to_go.setVisibility(View.VISIBLE);
                } else if (Constants.app_name.equals(Constants.kmyjAppName)) {
                    tv_jump_to_go2.setVisibility(View.VISIBLE);
                    startClocking();
                }
            }
        }
    }

    /**
     * Sends the login request and routes the result back to the UI thread, either to
     * onGetLoginData or to a warning dialog with copy and retry buttons.
     */
    private void getLoginData(final String apiUrl, final String tempToken) {
        //下载解析
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // execute() is synchronous, so the request runs on this new thread rather than
                    // the UI thread.
                    final Call<LoginBean> loginCall = ApiUtil.getLoginApiServices(SplashActivity.this, apiUrl).getLogin(tempToken);
                    final Response<LoginBean> response = loginCall.execute();
                    final LoginBean loginBean = response.body();
                    // A refused request (a non-2xx status) has no body and goes to the same warning
                    if (loginBean == null) {
                        throw new HttpException(response);
                    }

                    runOnUiThread(new Runnable() {
                        public void run() {
                            onGetLoginData(loginBean);
                        }
                    });
                } catch (final Exception e) {
                    // Any failure, a network error or the HttpException above, ends here; the
                    // dialog is built on the UI thread because it touches views.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            final PromptDialog promptDialog = new PromptDialog(SplashActivity.this);
                            final PromptButton copyButton = new PromptButton("复制", new PromptButtonListener() {
                                @Override
                                public void onClick(PromptButton promptButton) {
                                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                    // 将文本内容放到系统剪贴板里。
                                    cm.setPrimaryClip(ClipData.newPlainText("获取登录状态出错", "获取登录状态出错：" + e.getMessage()));
                                    Toast.makeText(SplashActivity.this, "已复制", Toast.LENGTH_SHORT).show();
                                }
                            });
                            // Keeps the dialog open after copying so the user can still press
                            // retry.
                            copyButton.setDismissAfterClick(false);
                            // 提示中最多显示错误信息的前25个字符
                            String message = String.valueOf(e.getMessage());
                            promptDialog.showWarnAlert("获取登录状态出错：" + (message.length() > 25 ? message.substring(0, 25) : message),
                                    copyButton,
                                    new PromptButton("重试", new PromptButtonListener() {
                                        @Override
                                        public void onClick(PromptButton promptButton) {
                                            // Retry dismisses the dialog and starts a fresh
                                            // request thread with the same URL and token; another
                                            // failure shows a new dialog.
                                            promptDialog.dismiss();
                                            getLoginData(apiUrl, tempToken);
                                        }
                                    }));
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Counts down on a worker thread, updating the label each second, then hands navigation to
     * initData on the UI thread.
     */
    private void startClocking() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (clock > 0) {
                    // An interrupted sleep is logged and the loop goes on without decrementing, so
                    // clock still reaches 0 before initData runs.
                    try {
                        Thread.sleep(1000);
                        clock--;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                tv_jump_to_go2.setText("跳过 " + clock);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initData();
                    }
                });
            }
        }).start();
    }

    //返回导航栏占用的宽度，宽度无差值时返回占用的高度
    public static int navigationBarExist(WindowManager wm) {
        // getRealMetrics covers the whole screen while getMetrics leaves out system decorations; a
        // real 1080x2340 screen reported as 1080x2214 has no width gap and returns 126, and a
        // landscape 2340x1080 reported as 2214x1080 returns the width gap, 126.
        Display defaultDisplay = wm.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        defaultDisplay.getRealMetrics(displayMetrics);
        int realHeight = displayMetrics.heightPixels;
        int realWidth = displayMetrics.widthPixels;
        DisplayMetrics displayMetrics2 = new DisplayMetrics();
        defaultDisplay.getMetrics(displayMetrics2);
        int displayHeight = displayMetrics2.heightPixels;
        int widthDiff = realWidth - displayMetrics2.widthPixels;
        return widthDiff <= 0 ? realHeight - displayHeight : widthDiff;
    }
}
