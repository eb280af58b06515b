/*
 * Declares the hook that handleInvocationError consults. The tests show that a throwable it
 * returns is thrown in place of e, and that null makes the proxied call return null.
 */
package com.dx.mobile.risk;

import java.lang.reflect.Method;

/**
 * Set by the app on RiskSdkImpl.exceptionFilter. It may replace the exception of a proxied call, or
 * return null to suppress it.
 */
public interface ProxyExceptionFilter {
    Throwable filter(Throwable e, Object proxy, Object jvmPtr, Method method, Object[] args);
}
