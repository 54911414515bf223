/*
 * Callback interface with two no-argument hooks, onStart and onFinish.
 */
package com.galtenor.staticslio;

public interface PostCallback {
    void onStart();

    void onFinish();
}
