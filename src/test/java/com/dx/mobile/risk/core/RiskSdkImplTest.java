/*
 * Checks RiskSdkImpl under Robolectric, reading what the native core did from its RiskCore log
 * lines and from queryApps. State on the static instance is reset before each test, and background
 * uploads are awaited by polling the log. The tests cover start-once and concurrent start, event
 * reporting and header copying, sorting, checking and intersecting the app list, the privacy bit,
 * per-id apps, and how failures of proxied calls are rethrown, filtered and stripped of proxy
 * frames.
 */
package com.dx.mobile.risk.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationListener;

import com.dx.mobile.risk.DXRiskErrorException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * Hidden strings are the tokens that the StringDecoder stand-in returns: "LA==" is the list
 * separator, "Y2xpZW50Umlza0FwcExpc3Q=" the app list's key in the core.
 */
@RunWith(RobolectricTestRunner.class)
public class RiskSdkImplTest {
    private static final String SEP = "LA==";
    private static final String APP_LIST_KEY = "Y2xpZW50Umlza0FwcExpc3Q=";
    /**
     * A key in reportEvent's args whose value must parse as a number; values under other keys are
     * not checked.
     */
    private static final String CHECKED_KEY = "S0VZX0RFTEFZX01TX1RJTUU=";

    private final Application app = RuntimeEnvironment.getApplication();
    private RiskSdkImpl sdk;

    @Before
    public void setUp() {
        // Static state lasts between tests: each test starts a new core, so it has its own handle.
        RiskSdkImpl.sdkChecked = false;
        RiskSdkImpl.extraHeaders = null;
        sdk = (RiskSdkImpl) RiskSdkImpl.obtain(app);
        // Clears a filter that an earlier test left on the shared instance.
        sdk.exceptionFilter = null;
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("RiskCore").stream().anyMatch(l -> l.msg.contains(text));
    }

    /**
     * Waits at most about five seconds, 500 polls of 10 ms, for a background log line, then fails
     * with the text as the message.
     */
    private static void awaitLogged(String text) throws InterruptedException {
        for (int i = 0; i < 500 && !logged(text); i++) {
            Thread.sleep(10);
        }
        assertTrue(text, logged(text));
    }

    private static PackageInfo info(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        return info;
    }

    /**
     * Reads back the app list that the core stored under its key; it is null while no list has
     * been sent.
     */
    private String appList() {
        return RiskBridge.queryApps(sdk.handle, APP_LIST_KEY);
    }

    @Test
    public void obtainStartsTheCoreOnceAndAFailedFirstCallIsNotRepeated() {
        assertSame(RiskSdkImpl.instance, sdk);
        assertNotEquals(0, sdk.handle);
        assertSame(app, sdk.context);

        long handle = sdk.handle;
        // With sdkChecked cleared, a null context makes obtain throw. The next obtain still
        // returns the same instance with the old handle, so the failed call started no new core.
        RiskSdkImpl.sdkChecked = false;
        assertThrows(DXRiskErrorException.class, () -> RiskSdkImpl.obtain(null));
        assertSame(sdk, RiskSdkImpl.obtain(app));
        assertEquals(handle, sdk.handle);
    }

    @Test
    public void aConcurrentFirstObtainWaitsUntilTheCoreIsStarted() throws Exception {
        // The first call is held in initNative's log line while a second thread calls obtain.
        RiskSdkImpl.sdkChecked = false;
        // Clearing initialized and the handle makes obtain start the core again; the second thread
        // would see 0 if it did not wait.
        RiskSdkImpl.initialized = false;
        sdk.handle = 0;
        CountDownLatch logging = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        Thread first = new Thread(() -> RiskSdkImpl.obtain(app));
        PrintStream out = ShadowLog.stream;
        // Each byte that ShadowLog prints from the first thread blocks until release, freezing
        // that thread inside its first log write.
        ShadowLog.stream = new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                if (Thread.currentThread() == first) {
                    logging.countDown();
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        });
        try {
            first.start();
            logging.await();
            long[] seen = new long[1];
            Thread second = new Thread(() -> seen[0] = ((RiskSdkImpl) RiskSdkImpl.obtain(app)).handle);
            second.start();
            // Gives the second thread time to return early; if obtain waits as it should, the
            // thread is still blocked here.
            second.join(500);
            release.countDown();
            first.join();
            second.join();
            // A nonzero handle shows that the second thread returned only after the first had
            // finished starting the core.
            assertNotEquals(0, seen[0]);
        } finally {
            ShadowLog.stream = out;
        }
    }

    @Test
    public void reportEventSendsGoodInputAndRejectsBadInput() {
        Map<String, String> args = new HashMap<String, String>();
        args.put(CHECKED_KEY, "250");
        sdk.reportEvent("login", args, 3);
        // Args are flattened into key, value pairs, and the delay passes through unchanged, here
        // 3.
        assertTrue(logged("title=login args=[" + CHECKED_KEY + ", 250] delay=3"));

        // An empty title throws. A non-numeric value under CHECKED_KEY throws with its
        // NumberFormatException as the cause.
        assertThrows(DXRiskErrorException.class, () -> sdk.reportEvent("", null, 0));
        args.put(CHECKED_KEY, "soon");
        DXRiskErrorException e = assertThrows(DXRiskErrorException.class, () -> sdk.reportEvent("login", args, 0));
        assertTrue(e.getCause() instanceof NumberFormatException);
    }

    @Test
    public void setExtraHeadersCopiesTheMapAndNullClearsIt() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("h", "1");
        sdk.setExtraHeaders(headers);
        // Changing the map after the call must not change what is sent, so setExtraHeaders keeps
        // its own copy.
        headers.put("h", "2");
        sdk.reportEvent("first", null, 0);
        assertTrue(logged("title=first args=null delay=0 headers={h=1}"));

        sdk.setExtraHeaders(null);
        sdk.reportEvent("second", null, 0);
        assertTrue(logged("title=second args=null delay=0 headers=null"));
    }

    @Test
    public void updateAppListSendsSortedUniqueNamesThatIntersectAppsMatches() throws Exception {
        // Before any list is sent, intersectApps finds nothing, and empty or null lists store
        // nothing.
        assertEquals(Collections.emptySet(), sdk.intersectApps("b"));
        sdk.updateAppList(Collections.<PackageInfo>emptyList());
        sdk.updateAppList(null);
        assertNull(appList());

        // b, a, b is stored as a then b, joined by the separator. The upload keeps first-seen
        // order instead: b then a.
        sdk.updateAppList(Arrays.asList(info("b"), info("a"), info("b")));
        assertEquals("a" + SEP + "b", appList());
        assertEquals(Collections.singleton("a"), sdk.intersectApps("a" + SEP + "c"));
        assertEquals(Collections.emptySet(), sdk.intersectApps(""));
        awaitLogged("apps=[b, 1.0, a, 1.0]");
    }

    @Test
    public void aCheckedPackageNameRecordsAStatusInsteadOfTheUpload() throws Exception {
        // A list with a checked name records a status (codes 32 and 33 for the two names), and
        // that list is not uploaded.
        sdk.updateAppList(Arrays.asList(info("Y29tLnRvcGpvaG53dS5tYWdpc2s="), info("x")));
        assertTrue(logged("status type=8 code=32"));
        sdk.updateAppList(Arrays.asList(info("Y29tLnRzbmcuaGlkZW15YXBwbGlzdA=="), info("x")));
        assertTrue(logged("status type=8 code=33"));

        // An unchecked list is uploaded; once its line appears, the test checks that neither
        // earlier list was.
        sdk.updateAppList(Collections.singletonList(info("y")));
        awaitLogged("apps=[y, 1.0]");
        assertFalse(logged("apps=[Y29t"));
    }

    @Test
    public void getRiskAppKeepsOneAppPerId() {
        RiskApp app = sdk.getRiskApp("one");
        assertSame(app, sdk.getRiskApp("one"));
        assertNotSame(app, sdk.getRiskApp("two"));
        // An empty id throws.
        assertThrows(DXRiskErrorException.class, () -> sdk.getRiskApp(""));
    }

    @Test
    public void setAllowPrivacyListSendsInstalledPackagesOnlyWithBit0x800() {
        // Installs a package in the shadow package manager. It is sent only once bit 0x800 is set,
        // here through 0x801.
        shadowOf(app.getPackageManager()).installPackage(info("com.example.installed"));
        sdk.setAllowPrivacyList(0x1);
        assertNull(appList());
        sdk.setAllowPrivacyList(0x801);
        assertTrue(appList().contains("com.example.installed"));
    }

    /**
     * Wraps target as a proxied call would report it, with no proxy, pointer or args.
     */
    private Object rethrow(Throwable target, Method method) throws Throwable {
        return sdk.handleInvocationError(new InvocationTargetException(target), null, null, method, null);
    }

    @Test
    public void handleInvocationErrorRethrowsOrFiltersTheTarget() throws Throwable {
        Method onLocation = LocationListener.class.getMethod("onLocationChanged", Location.class);
        Method toString = Object.class.getMethod("toString");
        IllegalStateException target = new IllegalStateException();
        assertSame(target, assertThrows(IllegalStateException.class, () -> rethrow(target, toString)));
        // An AbstractMethodError from onLocationChanged gives null, but the same error from
        // toString is still thrown.
        assertNull(rethrow(new AbstractMethodError(), onLocation));
        assertThrows(AbstractMethodError.class, () -> rethrow(new AbstractMethodError(), toString));

        IllegalArgumentException other = new IllegalArgumentException();
        // A throwable the filter returns replaces the target, and null makes the call return null.
        // If the filter itself throws, the target is thrown.
        sdk.exceptionFilter = (e, proxy, jvmPtr, method, args) -> other;
        assertSame(other, assertThrows(IllegalArgumentException.class, () -> rethrow(target, toString)));
        sdk.exceptionFilter = (e, proxy, jvmPtr, method, args) -> null;
        assertNull(rethrow(target, toString));
        sdk.exceptionFilter = (e, proxy, jvmPtr, method, args) -> {
            throw new RuntimeException();
        };
        assertSame(target, assertThrows(IllegalStateException.class, () -> rethrow(target, toString)));
    }

    @Test
    public void handleInvocationErrorRemovesTheFourProxyFramesOnlyWhenTheyMatch() throws Exception {
        // A copy of the helper named by the proxy class's token gives the frames that are checked.
        String helper = "amF2YS5sYW5nLnJlZmxlY3QuUHJveHkX";
        byte[] bytes = getClass().getClassLoader().getResourceAsStream(helper + ".class").readAllBytes();
        // ISO-8859-1 maps each byte to one char and back. The two names differ only in their last
        // char, so every length in the class file stays valid.
        bytes = new String(bytes, StandardCharsets.ISO_8859_1).replace(helper, "amF2YS5sYW5nLnJlZmxlY3QuUHJveHk=")
                .getBytes(StandardCharsets.ISO_8859_1);
        // privateLookupIn gives a lookup with the helper's package access, so defineClass can add
        // the renamed copy beside it.
        Class<?> proxyClass = MethodHandles.privateLookupIn(Class.forName(helper), MethodHandles.lookup()).defineClass(bytes);
        Method invoke = proxyClass.getMethod("aW52b2tl", Callable.class, boolean.class);

        // The first class name is the one the check expects on the top frame; "other" must leave
        // the stack as it was.
        for (String methodClass : new String[]{"amF2YS5sYW5nLnJlZmxlY3QuTWV0aG9k", "other"}) {
            IllegalStateException target = new IllegalStateException();
            Callable<Object> call = () -> {
                StackTraceElement[] stack = new Throwable().getStackTrace();
                // Replaces the top frame, the lambda's own, with one of the given class and the
                // method token, so the top of the stack has the shape the check looks for.
                stack[0] = new StackTraceElement(methodClass, "aW52b2tl", null, -1);
                target.setStackTrace(stack);
                // Called here, not through rethrow: one more frame would shift the stack it compares.
                try {
                    sdk.handleInvocationError(new InvocationTargetException(target), null, null, null, null);
                } catch (Throwable e) {
                    assertSame(target, e);
                }
                return stack;
            };
            StackTraceElement[] stack = (StackTraceElement[]) invoke.invoke(null, call, false);
            StackTraceElement[] given = target.getStackTrace();
            // When the top frame's class matches, the first four frames are expected to be gone;
            // for "other", the whole stack is expected.
            assertArrayEquals(methodClass.equals("other") ? stack : Arrays.copyOfRange(stack, 4, stack.length), given);
        }
    }

    @Test
    public void flattenMapAndCheckExtraParamsTakeNullEmptyAndUncheckedKeys() {
        // flattenMap gives null for null and an empty array for an empty map. checkExtraParams
        // accepts null and ignores keys other than CHECKED_KEY.
        assertNull(RiskSdkImpl.flattenMap(null));
        assertEquals(0, RiskSdkImpl.flattenMap(new HashMap<String, String>()).length);
        RiskSdkImpl.checkExtraParams(null);
        RiskSdkImpl.checkExtraParams(Collections.singletonMap("other", "soon"));
    }
}
