/*
 * Checks the server for a newer app version, offers the update, then downloads and installs the
 * APK. getVersion fetches the version info off the UI thread and hands it to onGetVersionInfo on
 * the UI thread. That method compares version names and then either stays quiet, toasts, or opens
 * an optional or mandatory update dialog through haveNewApk. Confirming creates the shared
 * ProgressDialog pd and starts DownloadTask, which writes to the apkPath the constructor prepared
 * and starts the system installer when done.
 */
package com.talvevia.yjtshare.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateUtil {

    private Activity context;
    private String apkPath;
    private ProgressDialog pd;
    private boolean showLatestVersionTips;

    public UpdateUtil(Activity context, boolean showLatestVersionTips) {
        this.context = context;
        this.showLatestVersionTips = showLatestVersionTips;
        // getExternalFilesDir creates the directory it returns, so asking for "update.apk" yields
        // a directory at that path; it is deleted here so createNewFile can put a plain file there
        // for the download to overwrite.
        File downloadApkDirectory = context.getExternalFilesDir(null);
        if (!downloadApkDirectory.exists())
            downloadApkDirectory.mkdir();
        File downloadApkFile = context.getExternalFilesDir("update.apk");
        this.apkPath = downloadApkFile.getAbsolutePath();
        if (downloadApkFile.exists() && downloadApkFile.isDirectory())
            downloadApkFile.delete();
        if (!downloadApkFile.exists()) {
            try {
                downloadApkFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Downloads the APK at its first argument into apkPath, using the second argument as a size
     * fallback; it drives the outer pd, which must exist before execute().
     */
    public class DownloadTask extends AsyncTask<String, Integer, String> {

        private Context mContext;

        public DownloadTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.setIndeterminate(false);
            pd.setMax(100);
            pd.show();
        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                // A non-200 status becomes a non-null result, which onPostExecute treats as
                // failure.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                int fileLength = connection.getContentLength();
                // When the server sends no length (-1), the size parsed from the version info is
                // used instead.
                if (fileLength <= 0)
                    fileLength = Integer.parseInt(sUrl[1]);
                input = connection.getInputStream();
                output = new FileOutputStream(apkPath);
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;
                    if (fileLength > 0)
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // Any exception is reported as its text, which again counts as failure.
                return e.toString();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }
                if (connection != null)
                    connection.disconnect();
            }
            // null means success to onPostExecute.
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Capped at 99, which also covers values past 100 when the fallback size is smaller
            // than the real file.
            if (progress[0] >= 99)
                pd.setProgress(99);
            else
                pd.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            pd.dismiss();
            if (result != null) {
                Toast.makeText(context, "下载失败", Toast.LENGTH_LONG).show();
                return;
            } else
                Toast.makeText(context, "下载完成", Toast.LENGTH_LONG).show();

            File updateFile = new File(apkPath);
            Uri apkUri;

            // Android N and later need a content URI from FileProvider; the authority, package
            // name plus ".myprovider", must match a provider declared for the app.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                apkUri = Uri.fromFile(updateFile);
            else
                apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".myprovider", updateFile);

            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // Lets the installer app read the content URI.
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(install);
        }
    }

    //处理服务器返回的版本信息
    private void onGetVersionInfo(VersionInfoBean versionInfo) {
        try {
            // Drops the last two characters of DX and reads the rest as megabytes, e.g. "12.5MB"
            // gives 12.5 × 1,048,576 = 13,107,200 bytes, the fallback length for DownloadTask.
            int size = (int) (Double.parseDouble(versionInfo.datas.DX.substring(0, versionInfo.datas.DX.length() - 2)) * 1024 * 1024);
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String localVersionName = packageInfo.versionName;

            // Up to date when the local name is at least ZXBBH; below ZDBBH the update is
            // mandatory (notSupport true); in between it is optional.
            if (compareVersion(localVersionName, versionInfo.datas.ZXBBH) >= 0) {
                ApiUtil.IsVersionChecked = true;
                if (showLatestVersionTips)
                    Toast.makeText(context, "当前为最新版本", Toast.LENGTH_LONG).show();
            } else if (compareVersion(localVersionName, versionInfo.datas.ZDBBH) < 0) {
                ApiUtil.IsVersionChecked = true;
                haveNewApk(versionInfo.datas.XZDZ, versionInfo.datas.GXNR, size, true);
            } else {
                ApiUtil.IsVersionChecked = true;
                haveNewApk(versionInfo.datas.XZDZ, versionInfo.datas.GXNR, size, false);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    //逐段比较版本号：数字段按数值比较（1.10 高于 1.9），其它段按字符串比较，缺少的段按 0 计
    private static int compareVersion(String local, String server) {
        // Splits on literal dots; e.g. "1.2" against "1.2.0" pads the missing third segment with
        // "0" and returns 0, while "2a" against "2b" falls back to string order.
        String[] a = local.split("\\."), b = server.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            String x = i < a.length ? a[i] : "0", y = i < b.length ? b[i] : "0";
            int diff = x.matches("\\d+") && y.matches("\\d+") ? Long.compare(Long.parseLong(x), Long.parseLong(y)) : x.compareTo(y);
            if (diff != 0)
                return diff;
        }
        return 0;
    }

    //获取最新版本信息
    public void getVersion() {
        // execute() blocks, so the request runs on a plain thread and every outcome is posted back
        // to the UI thread, where toasts and dialogs are shown.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final VersionInfoBean versionInfoBean = ApiUtil.getLoginApiServices(context, ApiUtil.ApiUrl).getVersionInfo("android").execute().body();
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onGetVersionInfo(versionInfoBean);
                        }
                    });
                } catch (final Exception e) {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Shown on failure whether or not showLatestVersionTips is set.
                            Toast.makeText(context, "获取版本更新信息错误:" + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    private void haveNewApk(final String downloadUrl, String gxnr, final int downloadSize, final boolean notSupport) {
        final TipsAlertDialog tipsAlertDialog = new TipsAlertDialog(context);
        // show() comes before the setters because the dialog binds its views in onCreate.
        tipsAlertDialog.show();
        tipsAlertDialog.setTitleText("更新");
        tipsAlertDialog.setContentText(gxnr, Gravity.CENTER);
        tipsAlertDialog.setConfirmButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh pd is made on each tap, before DownloadTask, whose onPreExecute shows
                // it.
                pd = new ProgressDialog(context);
                pd.setCancelable(false);
                pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pd.setMessage("正在下载更新...");
                new DownloadTask(context).execute(downloadUrl, downloadSize + "");
                // For a mandatory update the dialog stays up, so after a failed download the user
                // can tap again.
                if (!notSupport) {
                    tipsAlertDialog.dismiss();
                }
            }
        });

        // Mandatory updates get no cancel button, and the dialog ignores back and outside taps.
        if (!notSupport) {
            tipsAlertDialog.setCancelButton("取消", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tipsAlertDialog.dismiss();
                }
            });
        }
    }
}
