/*
 * Runs the SDK end to end under Robolectric. obtain starts the core, and each public job is then
 * called once with sample data. A failing listener is called through a java.lang.reflect.Proxy, so
 * that handleInvocationError sees its exception. The test ends only after the core logs the
 * app-list upload, which happens in the background.
 */
package com.dx.mobile.risk;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationListener;

import com.dx.mobile.risk.core.RiskSdkImpl;
import com.dx.mobile.risk.core.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's part: starts the SDK and calls each of its jobs once, printing what each gives. Hidden
 * strings stay the tokens that the string-shell stand-in returns ("LA==" is the list separator).
 */
@RunWith(RobolectricTestRunner.class)
public class RiskSdkExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // obtain returns the shared RiskSdkImpl instance and starts the core only once; the cast
        // holds because that class is what obtain builds.
        RiskSdkImpl sdk = (RiskSdkImpl) RiskSdkImpl.obtain(app);
        System.out.println("obtain: handle " + sdk.handle + ", context " + sdk.context);

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-App", "example");
        sdk.setExtraHeaders(headers);
        System.out.println("setExtraHeaders: " + RiskSdkImpl.extraHeaders);

        Map<String, String> args = new HashMap<String, String>();
        args.put("screen", "login");
        args.put("button", "submit");
        sdk.reportEvent("login", args, 0);
        System.out.println("reportEvent: sent");

        // The repeated mail entry is dropped, and the core stores the names sorted. The upload's
        // log line comes later, and the loop at the end waits for it.
        sdk.updateAppList(Arrays.asList(info("com.example.mail", "2.1"), info("com.example.bank", "5.0"),
                info("com.example.mail", "2.1")));
        System.out.println("updateAppList: sent");
        // Only names on both sides are returned, so this prints com.example.bank. The query joins
        // its names with the list separator token.
        System.out.println("intersectApps: " + sdk.intersectApps("com.example.bankLA==com.example.game"));
        System.out.println("getRiskApp: " + sdk.getRiskApp("app-1").appId);
        // 0x800 is the bit that makes the SDK send the installed packages.
        sdk.setAllowPrivacyList(0x800);
        System.out.println("setAllowPrivacyList: sent");
        System.out.println("toHex: " + StringUtils.toHex(new byte[]{1, -2}));
        System.out.println("join: " + StringUtils.join("+", "a", "b", "c"));

        // This filter returns e unchanged, so the listener's exception still reaches the caller
        // below.
        sdk.exceptionFilter = (e, proxy, jvmPtr, method, methodArgs) -> {
            System.out.println("exceptionFilter: saw " + e);
            return e;
        };
        LocationListener listener = location -> {
            throw new IllegalStateException("listener failed");
        };
        LocationListener proxied = (LocationListener) Proxy.newProxyInstance(
                LocationListener.class.getClassLoader(), new Class<?>[]{LocationListener.class},
                (proxy, method, methodArgs) -> {
                    try {
                        return method.invoke(listener, methodArgs);
                    } catch (InvocationTargetException e) {
                        // Unwraps the InvocationTargetException; with the filter above, it throws
                        // the listener's IllegalStateException out of the proxy.
                        return sdk.handleInvocationError(e, proxy, null, method, methodArgs);
                    }
                });
        try {
            proxied.onLocationChanged(new Location("gps"));
        } catch (IllegalStateException e) {
            System.out.println("handleInvocationError: rethrew " + e);
        }

        // Polls until the background upload has logged, so the test does not end before the upload
        // runs.
        while (ShadowLog.getLogsForTag("RiskCore").stream().noneMatch(l -> l.msg.startsWith("upload"))) {
            Thread.sleep(10);
        }
    }

    private static PackageInfo info(String packageName, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        return info;
    }
}
