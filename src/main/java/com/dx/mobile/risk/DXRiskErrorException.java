/*
 * Carries a message, and optionally the causing throwable, so every SDK failure reaches callers as
 * one unchecked type.
 */
package com.dx.mobile.risk;

/**
 * The one error the SDK throws to its callers. It is unchecked, so calls need no throws clause.
 */
public class DXRiskErrorException extends RuntimeException {
    public DXRiskErrorException(String message) {
        super(message);
    }

    public DXRiskErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
