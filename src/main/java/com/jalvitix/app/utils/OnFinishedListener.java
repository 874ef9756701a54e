package com.jalvitix.app.utils;

/**
 * Callback that receives a result of type T. The parameter is called list, but T can be any type.
 */
public interface OnFinishedListener<T> {

    /**
     * Listener will be called when the job is finished
     */
    void onFinished(T list);
}
