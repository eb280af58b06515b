/*
 * Builds a name-to-version map from the package list. It hands the map to the core, through the
 * shared instance's handle, as a flat array of alternating names and versions.
 */
package com.dx.mobile.risk.core;

import android.content.pm.PackageInfo;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Uploads each package's name and version name to the core, as name, version pairs.
 */
public class AppListUploader implements Runnable {
    private final List<PackageInfo> list;

    public AppListUploader(List<PackageInfo> list) {
        this.list = list;
    }

    @Override
    public void run() {
        // LinkedHashMap keeps one entry per name, in first-seen order. For packages b, a, b the
        // pairs are b, 1.0, a, 1.0, as the test log shows.
        Map<String, String> versions = new LinkedHashMap<String, String>();
        for (PackageInfo info : list) {
            versions.put(info.packageName, info.versionName);
        }
        RiskBridge.uploadAppList(RiskSdkImpl.instance.handle, RiskSdkImpl.flattenMap(versions));
    }
}
