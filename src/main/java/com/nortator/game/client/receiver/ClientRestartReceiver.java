/*
 * Schedules a restart of this app: setRestartTask sets a one-shot alarm that, about two seconds
 * later, sends the restart action and this app's package name back to this receiver. onReceive
 * then looks up that package's launch intent and starts it.
 */
package com.nortator.game.client.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

/**
 * 定时重启自身的广播
 *
 */
public class ClientRestartReceiver extends BroadcastReceiver {

    private static final String ACTION_RESTART = "restartClient";
    /**
     * Delay in milliseconds, added to the current wall-clock time when the alarm is set.
     */
    private static final long RESTART_TIME = 2000;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored; TextUtils.equals also accepts a null
        // action.
        if (TextUtils.equals(ACTION_RESTART, intent.getAction())) {
            // 得到开启程序的包名
            String pkName = intent.getStringExtra("package");
            // 拿到PackageManager
            PackageManager pm = context.getPackageManager();
            Intent launchIntent = pm.getLaunchIntentForPackage(pkName);
            // 重启
            context.startActivity(launchIntent);

        }

    }

    public static void setRestartTask(Context context) {
        // 任务调度
        Intent intent = new Intent(context, ClientRestartReceiver.class);
        // This action is the only one onReceive acts on.
        intent.setAction(ACTION_RESTART);
        intent.putExtra("package", context.getPackageName());
        // 请求码为0
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 4);
        // 拿到闹钟管理器
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP fires at an absolute wall-clock time and wakes the device if needed, e.g. now
        // + 2000 ms.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + RESTART_TIME, pi);
    }

}
