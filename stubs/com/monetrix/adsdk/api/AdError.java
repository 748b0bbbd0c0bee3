// Stand-in for the Monetrix ads SDK, which no registry serves: only what the adapter calls.
package com.monetrix.adsdk.api;

public final class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
