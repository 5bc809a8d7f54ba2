/*
 * Holds app-wide settings: the WeChat AppId, the pay package value, and the current app name,
 * which setAppName stores for comparison with the two fixed names.
 */
package com.talvevia.yjtshare;

public class Constants {
    // 微信开放平台申请的AppId
    public static String AppId = "wx0000000000000000";
    // 微信APP支付的package字段
    public static final String PackageValue = "Sign=WXPay";

    // 当前App名称（SplashActivity启动时从R.string.app_name设置），用来区分kmyj与jljc
    public static String app_name = "";
    public static final String kmyjAppName = "YjtShare kmyj";
    public static final String jljcAppName = "YjtShare jljc";

    public static void setAppName(String appName) {
        app_name = appName;
    }
}
