/*
 * Callback that delivers one package name string through onResult.
 */
package com.galtenor.cloneapp;

interface SwipeConfig {
    void onResult(String pkg);
}
