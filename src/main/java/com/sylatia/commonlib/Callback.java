package com.sylatia.commonlib;

/**
 * Result of an asynchronous SDK call: exactly one of the two methods is called.
 */
public interface Callback<T> {
    void success(T response);

    /**
     * Called instead of success when the call fails; message says why.
     */
    void failure(String message);
}
