package com.galtenor.kxqp.platform.gameplugin;

import android.app.Application;

/**
 * Stand-in for the virtualisation engine's application in a clone's own process
 * (":platform.gameplugin…"), a host program part; KXQPApplication hands it the configuration and
 * terminate calls, which it takes as any Application does.
 */
public class ApplicationProxy extends Application {

    private static ApplicationProxy instance;

    public static synchronized ApplicationProxy getInstance() {
        if (instance == null) {
            instance = new ApplicationProxy();
        }
        return instance;
    }
}
