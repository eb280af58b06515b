/*
 * Implements the RiskSdk entry points. obtain runs one-time setup (a null-context check, a
 * platform-level check, native library loading through initNative, then startCore), and the shared
 * instance then serves per-app objects, event reports, privacy flags, app-list updates and extra
 * request headers. The static flags sdkChecked and initialized make setup and library loading
 * happen at most once per process, even after a failure. Calls into RiskBridge pass the handle
 * field. handleInvocationError is the error path for reflective calls that carry a proxy: it can
 * trim matching frames from the thrown exception's stack trace, then rethrows it.
 */
package com.dx.mobile.risk.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.LocationListener;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.dx.mobile.risk.DXRiskErrorException;
import com.dx.mobile.risk.ProxyExceptionFilter;
import com.dx.mobile.risk.RiskSdk;
import com.dx.mobile.risk.core.strings.com.security.shell._sre_.StringDecoder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class RiskSdkImpl extends RiskSdk {
    public static PackageInfo packageInfo;
    /**
     * Eagerly created singleton that obtain returns; setAllowPrivacyList also passes it to
     * PrivacyModule.
     */
    public static RiskSdkImpl instance = new RiskSdkImpl();

    /**
     * Replaced as a whole by setExtraHeaders, either with a copy of the caller's map or with null.
     */
    public static Map<String, String> extraHeaders;
    /**
     * Read and written by initNative under the class lock, and set before loading so a failed load
     * is never retried.
     */
    public static volatile boolean initialized = false;
    /**
     * Guarded by obtain's class lock; once true, obtain skips every check and setup step.
     */
    public static boolean sdkChecked = false;

    /**
     * Copy of the last non-empty collection given to updateAppList; null before that.
     */
    public List<PackageInfo> appList;
    /**
     * Native handle passed to RiskBridge by intersectApps, reportEvent and updateAppList; starts
     * at 0.
     */
    public long handle = 0;
    public Context context;
    /**
     * RiskApp objects keyed by appId, created lazily by getRiskApp under the instance lock.
     */
    public Map<String, RiskApp> riskApps = new HashMap<String, RiskApp>();
    /**
     * Optional hook that may replace the exception in handleInvocationError; when it is null, no
     * filtering happens.
     */
    public ProxyExceptionFilter exceptionFilter;
    /**
     * Separator-delimited table from which every message, key and library name in this class is
     * taken by StringDecoder.decode, using a computed second argument.
     */
    private static final String ENCODED_STRINGS = "amF2YS5sYW5nLnJlZmxlY3QuUHJveHk=~U0RLIHZlcnNpb24gbXVzdCBiaWdnZXIgdGhlIDE0~Umlzaw==~ZmFpbCB0byBsb2FkIG5hdGl2ZSBsaWJyYXJ5~aW52b2tl~RFhSaXNr~ZmFpbCB0byBsb2FkIERYUmlzay12N182XzNyXzZiMDAzNGE5LCB0aGUgc2RrIG5vdCBwcm90ZWN0ZWQgPw==~Y29tLnRzbmcuaGlkZW15YXBwbGlzdA==~RFhSaXNrQ29tbS12N182XzNyXzZiMDAzNGE5~dGhpcyBpcyA=~ZmFpbCB0byBsb2FkIERYUmlza0NvbW0tdjdfNl8zcl82YjAwMzRhOQ==~Y29tLnRvcGpvaG53dS5tYWdpc2sgaW5zdGFsbGVk~TmF0aXZlIEV4Y2VwdGlvbg==~amF2YS5sYW5nLnJlZmxlY3QuTWV0aG9k~Y29tLnRzbmcuaGlkZW15YXBwbGlzdCBpbnN0YWxsZWQ=~IA==~YXBwSWQgaXMgbnVsbC4=~Y2xpZW50Umlza0FwcExpc3Q=~S0VZX0RFTEFZX01TX1RJTUU=~LA==~VmFsdWUgb2YgS0VZX0RFTEFZX01TX1RJTUUgbXVzdCBiZSBpbnQgdmFsdWU=~Y29tLnRvcGpvaG53dS5tYWdpc2s=~djdfNl8zcl82YjAwMzRhOQ==~RFhSaXNrLXY3XzZfM3JfNmIwMDM0YTk=~UGFyYW1ldGVycyBjb250ZXh0IGNhbiBub3QgYmUgbnVsbCBmcm9tIHNldHVwIG1ldGhvZC4=~";

    /**
     * sdkChecked is set before any validation. A first call that throws is never retried, and
     * every later call returns the instance without loading the native libraries or starting the
     * core. Callers are serialized, so a concurrent first call waits until the core is started.
     */
    public static synchronized RiskSdk obtain(Context context) {
        if (!sdkChecked) {
            sdkChecked = true;
            if (context == null) {
                // A null context fails here, before anything is loaded.
                throw new DXRiskErrorException(StringDecoder.decode(ENCODED_STRINGS,
                        "com/dx/mobile/risk/a/u".length() ^ 0x2f6).toString());
            } else {
                // 4.0以下的版本不支持初始化sdk
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    throw new DXRiskErrorException(StringDecoder.decode(ENCODED_STRINGS,
                            "com/dx/mobile/risk/a/u".length() ^ 0x37).toString());
                }
                // Only a LinkageError that escapes initNative is wrapped here; failures of the
                // first library are already absorbed inside initNative.
                try {
                    initNative(context);
                } catch (LinkageError e) {
                    throw new DXRiskErrorException(StringDecoder.decode(ENCODED_STRINGS,
                            "com/dx/mobile/risk/a/u".length() ^ 0x45).toString(), e);
                }

                // Reached only after both library loads returned without throwing.
                startCore(context);
            }
        }
        return instance;
    }

    /**
     * Builds an alternating key, value array for the native bridge in the map's iteration order.
     * For example, {a=1, b=2} gives [a, 1, b, 2]. A null map stays null, and an empty map gives an
     * empty array.
     */
    public static String[] flattenMap(Map<String, String> params) {
        if (params == null) {
            return null;
        }
        String[] pairs = new String[params.size() * 2];
        int index = 0;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            pairs[index++] = entry.getKey();
            pairs[index++] = entry.getValue();
        }
        return pairs;
    }

    /**
     * Checks one reserved key. If that key is present, its value must parse as a base-10 int:
     * "250" passes, while "2.5", "" or a null value raise DXRiskErrorException. Other keys and a
     * null map are not checked.
     */
    public static void checkExtraParams(Map<String, String> params) {
        if (params != null) {
            String key = StringDecoder.decode(ENCODED_STRINGS,
                    "com/dx/mobile/risk/a/u".length() ^ 0x238).toString();
            if (params.containsKey(key)) {
                try {
                    Integer.parseInt(params.get(key));
                } catch (Exception e) {
                    throw new DXRiskErrorException(StringDecoder.decode(ENCODED_STRINGS,
                            "com/dx/mobile/risk/a/u".length() ^ 0x25a).toString(), e);
                }
            }
        }
    }

    /**
     * Rejects null and "" with DXRiskErrorException; whitespace-only strings pass.
     */
    public static void checkNotEmpty(String value) {
        if (TextUtils.isEmpty(value)) {
            throw new DXRiskErrorException(StringDecoder.decode(ENCODED_STRINGS,
                    "com/dx/mobile/risk/a/u".length() ^ 0x216).toString());
        }
    }

    /**
     * Loads two native libraries once per process. Because initialized is set first, any later
     * call does nothing, even if loading failed. For the first library, a LinkageError or any
     * other Exception only logs a warning. For the second library, a LinkageError is wrapped in
     * DXRiskErrorException.
     */
    public static synchronized void initNative(Context context) throws LinkageError {
        // 加载native库
        if (!initialized) {
            initialized = true;

            // Joins four table parts into the info line that is logged before loading.
            String message = StringDecoder.decode(ENCODED_STRINGS,
                    "com/dx/mobile/risk/a/u".length() ^ 0x133).toString()
                    + StringDecoder.decode(ENCODED_STRINGS,
                    "com/dx/mobile/risk/a/u".length() ^ 0x97).toString()
                    + StringDecoder.decode(ENCODED_STRINGS,
                    "com/dx/mobile/risk/a/u".length() ^ 0x1ed).toString()
                    + StringDecoder.decode(ENCODED_STRINGS,
                    "com/dx/mobile/risk/a/u".length() ^ 0x2b0).toString();

            Log.i(StringDecoder.decode(ENCODED_STRINGS,
                    "com/dx/mobile/risk/a/u".length() ^ 0x5c).toString(), message);
            try {
                NativeLoader.load(context, StringDecoder.decode(ENCODED_STRINGS,
                        "com/dx/mobile/risk/a/u".length() ^ 0x2a9).toString());
            } catch (LinkageError e) {
                Log.w(StringDecoder.decode(ENCODED_STRINGS,
                        "com/dx/mobile/risk/a/u".length() ^ 0x5c).toString(),
                        StringDecoder.decode(ENCODED_STRINGS,
                        "com/dx/mobile/risk/a/u".length() ^ 0x9c).toString());
            } catch (Exception e) {
                Log.w(StringDecoder.decode(ENCODED_STRINGS,
                        "com/dx/mobile/risk/a/u".length() ^ 0x5c).toString(),
                        StringDecoder.decode(ENCODED_STRINGS,
                        "com/dx/mobile/risk/a/u".length() ^ 0x9c).toString());
            }
            try {
                NativeLoader.load(context, StringDecoder.decode(ENCODED_STRINGS,
                        "com/dx/mobile/risk/a/u".length() ^ 0x116).toString());
            } catch (LinkageError e) {
                throw new DXRiskErrorException(StringDecoder.decode(ENCODED_STRINGS,
                        "com/dx/mobile/risk/a/u".length() ^ 0x124).toString(), e);
            }
        }
    }

    /**
     * Passes the context to SdkStarter together with the fixed value 90.
     */
    public static void startCore(Context context) {
        SdkStarter.start(90, context);
    }

    /**
     * Reads a package list that the native side holds under the same key updateAppList sends with.
     * It splits that list and packageList on the table separator and keeps only the names found in
     * both. For example, remote a,b,c and local b,c,d give {b, c}, with the separator in place of
     * the commas. If either side is null or empty, the result is an immutable empty set.
     */
    public final Set<String> intersectApps(String packageList) {
        String key = StringDecoder.decode(ENCODED_STRINGS,
                "com/dx/mobile/risk/a/u".length() ^ 0x203).toString();
        String remoteList = RiskBridge.queryApps(handle, key);
        if (!StringUtils.isEmpty(remoteList) && !StringUtils.isEmpty(packageList)) {
            Set<String> remote = new HashSet<String>(Arrays.asList(remoteList.split(StringDecoder.decode(ENCODED_STRINGS,
                    "com/dx/mobile/risk/a/u".length() ^ 0x251).toString())));
            remote.retainAll(new HashSet<String>(Arrays.asList(packageList.split(StringDecoder.decode(ENCODED_STRINGS,
                    "com/dx/mobile/risk/a/u".length() ^ 0x251).toString()))));
            return remote;
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * Unwraps the target exception and tries to strip frames added between the caller and the
     * target. It then lets exceptionFilter replace the exception and rethrows it. The method
     * returns null instead of throwing when the exception becomes null, or when it is an
     * AbstractMethodError from a LocationListener method.
     */
    public Object handleInvocationError(InvocationTargetException e, Object proxy, Object jvmPtr, Method method, Object[] args) throws Throwable {
        Throwable originalEx = e.getTargetException();
        try {
            // Drops the frames of this method and its direct caller, so the array starts at the
            // caller's caller.
            StackTraceElement[] callerFrames = new Throwable().getStackTrace();
            callerFrames = Arrays.copyOfRange(callerFrames, 2, callerFrames.length);
            StackTraceElement[] originalStackTrace = originalEx.getStackTrace();
            boolean find = false;
            // 需要将多余的栈帧从异常的栈帧中移除
            try {
                // Matching is tried only when the exception's trace is longer than the caller
                // frames and there are more than three caller frames. The caller frames are
                // compared with the bottom of the exception's trace: with 10 original frames and 5
                // caller frames, callerFrames[i] is paired with originalStackTrace[5 + i].
                if (originalStackTrace.length > callerFrames.length && callerFrames.length > 3 /* 大于三层再说 */) {
                    find = true;
                    for (int i = callerFrames.length - 1; i >= 0; i--) {
                        StackTraceElement ownItem = callerFrames[i];
                        StackTraceElement originItem = originalStackTrace[originalStackTrace.length - callerFrames.length + i];
                        if (i == 0) { // 最外层栈帧只对比类名、文件名和方法名，行号可能不同
                            if (!(ownItem.getClassName().equals(originItem.getClassName()) && ownItem.getFileName().equals(originItem.getFileName())
                                    && ownItem.getMethodName().equals(originItem.getMethodName()))) {
                                find = false;
                                break;
                            }
                        } else { // 内部栈帧需完全一致
                            if (!ownItem.equals(originItem)) {
                                find = false;
                                break;
                            }
                        }
                    }
                }
            } catch (NullPointerException e1) {
            } catch (ArrayIndexOutOfBoundsException e2) {
            }
            // count is the index at which the shared tail begins in the exception's trace; with 10
            // original and 5 caller frames, count is 5.
            int count = 0;
            if (find && callerFrames.length > 1) {
                count = originalStackTrace.length - callerFrames.length;
            }
            if (find) {
                // 校验这四层栈帧后将其移除
                int first = count - 1;
                int middle = count;
                int latest = count + 1;
                // Checks frames count - 1, count and count + 1 by method name, and two of them
                // also by class name, against table values. The bound keeps the later copy, which
                // starts at middle + 3, inside the array.
                if (middle + 2 < originalStackTrace.length && count >= 1) {
                    if (StringDecoder.decode(ENCODED_STRINGS,
                            "com/dx/mobile/risk/a/u".length() ^ 0x6e).toString().equals(originalStackTrace[first].getMethodName()) &&
                            StringDecoder.decode(ENCODED_STRINGS,
                            "com/dx/mobile/risk/a/u".length() ^ 0x1bb).toString().equals(originalStackTrace[first].getClassName()) &&
                            StringDecoder.decode(ENCODED_STRINGS,
                            "com/dx/mobile/risk/a/u".length() ^ 0x6e).toString().equals(originalStackTrace[middle].getMethodName()) &&
                            StringDecoder.decode(ENCODED_STRINGS,
                            "com/dx/mobile/risk/a/u".length() ^ 0x6e).toString().equals(originalStackTrace[latest].getMethodName()) &&
                            StringDecoder.decode(ENCODED_STRINGS,
                            "com/dx/mobile/risk/a/u".length() ^ 0x16).toString().equals(originalStackTrace[latest].getClassName())) {
                        // Removes the four frames from first through middle + 2. With 10 frames
                        // and count 5, frames 0–3 are kept, frames 8–9 follow them, and the new
                        // trace has 6 frames.
                        StackTraceElement[] joined = new StackTraceElement[originalStackTrace.length - 4];
                        System.arraycopy(originalStackTrace, 0, joined, 0, first);
                        System.arraycopy(originalStackTrace, middle + 3, joined, first, joined.length - first);
                        originalEx.setStackTrace(joined);
                    }
                }
            }
        } catch (Throwable e1) {
        }
        // Decided on the unwrapped exception before the filter runs.
        boolean isAbstractMethodError = false;
        if (originalEx instanceof AbstractMethodError) {
            // LocationListener接口方法的AbstractMethodError不再抛出
            if (LocationListener.class.equals(method.getDeclaringClass())) {
                isAbstractMethodError = true;
            }
        }
        // 异常会有其他处理
        if (exceptionFilter != null) {
            // If the filter throws, the exception stays unchanged; if the filter returns null,
            // nothing is thrown.
            try {
                originalEx = exceptionFilter.filter(originalEx, proxy, jvmPtr, method, args);
            } catch (Throwable e1) {
                // 来自自定义的代码，忽略
            }
        }

        if (!isAbstractMethodError && originalEx != null) {
            throw originalEx;
        }
        return null;
    }

    /**
     * Validates the title and the reserved numeric parameter before any native call, so bad input
     * fails without reaching RiskBridge. Any Throwable from the native report, including a
     * LinkageError, is also wrapped in DXRiskErrorException.
     */
    public void reportEvent(String actionTitle, Map<String, String> actionArgs, long rateDelay) throws DXRiskErrorException {
        checkNotEmpty(actionTitle);
        checkExtraParams(actionArgs);
        try {
            RiskBridge.report(handle, actionTitle, flattenMap(actionArgs), rateDelay);
        } catch (Throwable e) {
            throw new DXRiskErrorException(StringDecoder.decode(ENCODED_STRINGS,
                    "com/dx/mobile/risk/a/u".length() ^ 0x182).toString(), e);
        }
    }

    @Override
    public synchronized RiskApp getRiskApp(String appId) {
        checkNotEmpty(appId);
        RiskApp app = riskApps.get(appId);
        if (app == null) {
            app = new RiskApp(appId, this);
            riskApps.put(appId, app);
        }
        return app;
    }

    @Override
    public void setAllowPrivacyList(long privacyList) throws DXRiskErrorException {
        try {
            RiskBridge.setPrivacyList(privacyList);
        } catch (LinkageError e1) {
        }
        // Java代码处理
        if ((privacyList & 0x800L) != 0) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    PrivacyModule.enable(instance);
                }
            } catch (Throwable e) {
            }
        }
    }

    @Override
    public void updateAppList(Collection<PackageInfo> list) throws DXRiskErrorException {
        if (list != null && !list.isEmpty()) {
            Set<String> packageNames = new TreeSet<String>();
            appList = new ArrayList<PackageInfo>(list);
            for (PackageInfo info : list) {
                packageNames.add(info.packageName);
            }
            String packages = StringUtils.join(StringDecoder.decode(ENCODED_STRINGS,
                    "com/dx/mobile/risk/a/u".length() ^ 0x251).toString(), packageNames);
            reportAppList(appList, packageNames);

            String key = StringDecoder.decode(ENCODED_STRINGS,
                    "com/dx/mobile/risk/a/u".length() ^ 0x203).toString();
            RiskBridge.sendAppList(handle, key, packages);
        }
    }

    /**
     * If either of two specific package names is present, the method records a status (8 with 32
     * or 33) and skips the upload. Otherwise it starts a new thread that runs AppListUploader on
     * the full PackageInfo list. The first test wins, so a set holding both names records only 32.
     */
    private void reportAppList(List<PackageInfo> list, Set<String> packageNames) {
        if (packageNames.contains(StringDecoder.decode(ENCODED_STRINGS,
                "com/dx/mobile/risk/a/u".length() ^ 0x29f).toString())) {
            RiskBridge.recordStatus(8, 32, StringDecoder.decode(ENCODED_STRINGS,
                    "com/dx/mobile/risk/a/u".length() ^ 0x17d).toString());

        } else if (packageNames.contains(StringDecoder.decode(ENCODED_STRINGS,
                "com/dx/mobile/risk/a/u".length() ^ 0xc9).toString())) {
            RiskBridge.recordStatus(8, 33, StringDecoder.decode(ENCODED_STRINGS,
                    "com/dx/mobile/risk/a/u".length() ^ 0x1d8).toString());
        } else {
            new Thread(new AppListUploader(list)).start();
        }
    }

    /**
     * 设置额外的请求header
     *
     * @param headers headers
     */
    @Override
    public void setExtraHeaders(Map<String, String> headers) {
        // Stores a copy, so later changes to the caller's map have no effect here; null clears the
        // headers.
        if (headers != null) {
            extraHeaders = new HashMap<String, String>(headers);
        } else {
            extraHeaders = null;
        }
    }

}
