package com.galtenor.kxqp.ui.callback;

/**
 * Told by InitialData.ensureJarLoaded once a plug-in jar has been copied into place.
 */
public interface JarCopyCallback {
    /**
     * Where the jar came from and where it now lies.
     */
    void onJarCopied(String src, String dst);
}
