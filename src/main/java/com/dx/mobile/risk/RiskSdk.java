/*
 * Declares what an app calls on the SDK: per-id app objects, the privacy bit mask, the
 * installed-app list, and extra headers that go out with reported events.
 */
package com.dx.mobile.risk;

import android.content.pm.PackageInfo;

import com.dx.mobile.risk.core.RiskApp;

import java.util.Collection;
import java.util.Map;

/**
 * The SDK's public surface, as RiskSdkImpl.obtain returns it.
 */
public abstract class RiskSdk {
    public abstract RiskApp getRiskApp(String appId);

    /**
     * Bit 0x800 makes the SDK read the installed packages and send them through updateAppList, as
     * PrivacyModule and the tests show.
     */
    public abstract void setAllowPrivacyList(long privacyList) throws DXRiskErrorException;

    public abstract void updateAppList(Collection<PackageInfo> list) throws DXRiskErrorException;

    public abstract void setExtraHeaders(Map<String, String> headers);
}
