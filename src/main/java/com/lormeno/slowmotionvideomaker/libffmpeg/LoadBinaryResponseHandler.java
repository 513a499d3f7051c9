/*
 * LoadLibraryAsyncTask calls exactly one of these after each install.
 */
package com.lormeno.slowmotionvideomaker.libffmpeg;

public interface LoadBinaryResponseHandler {
    void onSuccess();

    void onFailure();
}
