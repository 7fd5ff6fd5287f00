/*
 * Extends Robolectric's activity manager shadow with a static list of running processes and a
 * pid-to-PSS table, which tests fill through run and empty through clear. getRunningAppProcesses
 * returns a copy of the list, getProcessMemoryInfo reads the table, and forceStopPackage removes
 * the package's processes after the base shadow's handling. The state is static, so it outlives a
 * test unless clear is called, as Device.boot does.
 */
package com.garrobex.batterycenter;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's activity manager where Robolectric leaves calls unanswered: each running process's
 * memory, and a force stop that ends the package's processes.
 */
@Implements(ActivityManager.class)
public class DeviceActivityManager extends ShadowActivityManager {
    /**
     * PSS in kilobytes keyed by pid; a later run with the same pid replaces its figure.
     */
    private static final Map<Integer, Integer> sPssKbByPid = new HashMap<>();
    private static final List<ActivityManager.RunningAppProcessInfo> sProcesses = new ArrayList<>();

    /**
     * Starts a process of the package, using the given memory.
     */
    public static void run(String packageName, int pid, int pssKb, int importance) {
        // The process name is the package name, which is what forceStopPackage matches on.
        final ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                packageName, pid, new String[] {packageName});
        process.importance = importance;
        sProcesses.add(process);
        sPssKbByPid.put(pid, pssKb);
    }

    public static void clear() {
        sProcesses.clear();
        sPssKbByPid.clear();
    }

    @Implementation
    @Override
    protected List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses() {
        // A copy, so a caller iterating it is unaffected by later run or force-stop calls.
        return new ArrayList<>(sProcesses);
    }

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        final Debug.MemoryInfo[] result = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            result[i] = new Debug.MemoryInfo();
            // Only dalvikPss is filled, and unknown pids report 0: pids {7, 99} with only pid 7
            // run at 5000 give 5000 and 0.
            result[i].dalvikPss = sPssKbByPid.getOrDefault(pids[i], 0);
        }
        return result;
    }

    @Implementation
    @Override
    protected void forceStopPackage(String packageName) {
        super.forceStopPackage(packageName);
        sProcesses.removeIf(process -> process.processName.equals(packageName));
    }
}
