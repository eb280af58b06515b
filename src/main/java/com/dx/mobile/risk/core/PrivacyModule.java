/*
 * Reads every installed package through the package manager and passes the list to updateAppList,
 * which sends it to the core.
 */
package com.dx.mobile.risk.core;

/**
 * The privacy item that Java code handles (bit 0x800): the installed packages go to the app list.
 */
public class PrivacyModule {
    public static void enable(RiskSdkImpl sdk) {
        sdk.updateAppList(sdk.context.getPackageManager().getInstalledPackages(0));
    }
}
