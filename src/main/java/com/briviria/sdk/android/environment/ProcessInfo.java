package com.briviria.sdk.android.environment;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.briviria.sdk.android.logger.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the current process name and, on API 21 and later, the app task's description and original
 * and base component names. Any exception is logged and leaves whatever was already put.
 */
public class ProcessInfo {

    private Map info = new HashMap();


    ProcessInfo(Context context) {

        try {

            ActivityManager activityManager = (ActivityManager)
                    context.getSystemService(Context.ACTIVITY_SERVICE);

            if (activityManager != null) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    addTaskInfo(activityManager);
                }

                info.put("process_name", getCurrentProcessName(activityManager));

            }

        } catch (Exception e) {
            Logger.logException(e);
        }

    }

    /**
     * With several app tasks, each one overwrites the same keys, so the values from the last task
     * remain.
     */
    private void addTaskInfo(ActivityManager am) {

        List<ActivityManager.AppTask> appTasks = am.getAppTasks();

        if (appTasks != null) {

            for (ActivityManager.AppTask task: appTasks) {

                ActivityManager.RecentTaskInfo rti = task.getTaskInfo();

                if (rti != null) {

                    info.put("description", rti.description);

                    if (rti.origActivity != null) {
                        info.put("orig_class_name", rti.origActivity.getClassName());
                        info.put("orig_package_name", rti.origActivity.getPackageName());
                    }

                    if (rti.baseIntent != null) {
                        info.put("base_class_name", rti.baseIntent.getComponent().getClassName());
                        info.put("base_package_name", rti.baseIntent.getComponent().getPackageName());
                    }

                }

            }

        }
    }

    /**
     * Returns null when no running process has this pid.
     */
    private static String getCurrentProcessName(ActivityManager activityManager) {

        int pid = android.os.Process.myPid();

        String processName = null;

        for (ActivityManager.RunningAppProcessInfo info: activityManager.getRunningAppProcesses()) {
            if (info.pid == pid) {
                processName = info.processName;
                break;
            }
        }

        return processName;

    }


    public final Map getInfo() {

        return this.info;

    }
}
