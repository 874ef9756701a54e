package com.jalvitix.app.utils;

/**
 * Callback that receives a result of type T.
 */
public interface OnFinishedListener<T> {

    /**
     * Listener will be called when the job is finished
     */
    void onFinished(T result);
}
