/*
 * Pairs an app id with the SDK that made it; the tests show that getRiskApp gives the same object
 * for a repeated id.
 */
package com.dx.mobile.risk.core;

/**
 * One app id of the SDK, as getRiskApp hands it out.
 */
public class RiskApp {
    public final String appId;
    public final RiskSdkImpl sdk;

    public RiskApp(String appId, RiskSdkImpl sdk) {
        this.appId = appId;
        this.sdk = sdk;
    }
}
