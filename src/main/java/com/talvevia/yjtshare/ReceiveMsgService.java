/*
 * Watches connectivity for as long as the service exists. onCreate registers a receiver for
 * connectivity broadcasts, and each broadcast runs CheckNetWorkState. That method reports
 * connected or not to the one callback that a binder holder sets through getService and then
 * setOnGetConnectState.
 */
package com.talvevia.yjtshare;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;

/**
 * 后台服务：检查网络连接状态，网络变化时通过GetConnectState回调通知绑定者
 */
public class ReceiveMsgService extends Service {
    private GetConnectState onGetConnectState;
    private final MyBinder binder = new MyBinder();

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CheckNetWorkState();
        }
    };

    public class MyBinder extends Binder {
        public ReceiveMsgService getService() {
            return ReceiveMsgService.this;
        }
    }

    public interface GetConnectState {
        void GetState(boolean state);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered here and unregistered in onDestroy, so broadcasts reach the callback only
        // between creation and destruction.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(connectivityReceiver);
        super.onDestroy();
    }

    public void setOnGetConnectState(GetConnectState onGetConnectState) {
        // Only one listener is kept; a later call replaces the earlier one.
        this.onGetConnectState = onGetConnectState;
    }

    //检查当前网络是否连接，并通知回调
    public void CheckNetWorkState() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network counts as disconnected. While no callback is set the result is
        // dropped, so checks made before setOnGetConnectState reach no one.
        boolean connected = info != null && info.isConnected();
        if (onGetConnectState != null) {
            onGetConnectState.GetState(connected);
        }
    }
}
