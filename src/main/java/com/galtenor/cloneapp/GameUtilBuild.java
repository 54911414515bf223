/*
 * Reports this build's fixed versions and keeps the versions in use in one-line files under
 * .platformcache, next to the app's files folder. A singleton holds the context that setContext
 * stores, and the read and write methods use it, so setContext must run first. Reading a version
 * falls back to the built-in number when the file is missing, empty or not an integer. Writing
 * replaces the file with the given text.
 */
package com.galtenor.cloneapp;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * What this build carries: the platform type and the versions of the platform jar (comp) and of
 * the main jar, and the versions in use, kept in files under ".platformcache".
 */
public class GameUtilBuild {

    private static final int PLATFORM_TYPE = 1;
    private static final int COMP_VERSION = 1;
    private static final int MAIN_VERSION = 1;

    private static GameUtilBuild instance;
    private Context context;

    public static synchronized GameUtilBuild getIntance() {
        if (instance == null) {
            instance = new GameUtilBuild();
        }
        return instance;
    }

    public void setContext(Context context) {
        if (context != null) {
            this.context = context;
        }
    }

    public static int getPlatformType() {
        return PLATFORM_TYPE;
    }

    public int getCompVersion() {
        return COMP_VERSION;
    }

    public int getMainVersion() {
        return MAIN_VERSION;
    }

    /** The platform version in use, numeric text; the carried one until a version is saved. */
    public String getCurrentCompVersion() {
        return readVersion("comp_version", COMP_VERSION);
    }

    public String getCurrentMainVersion() {
        return readVersion("main_version", MAIN_VERSION);
    }

    public void saveCompVersionToFile(String version) {
        writeVersion("comp_version", version);
    }

    public void saveMainVersionToFile(String version) {
        writeVersion("main_version", version);
    }

    private File versionFile(String name) {
        // The folder sits in the app's data folder, the parent of files, so a path ends in
        // ".platformcache/comp_version".
        return new File(context.getFilesDir().getParent(), ".platformcache" + File.separator + name);
    }

    private String readVersion(String name, int carried) {
        try {
            BufferedReader reader = new BufferedReader(new FileReader(versionFile(name)));
            try {
                // Parsing and printing again normalises the text, so " 7 " gives "7"; an empty
                // file yields a null line, which throws and leads to the fallback.
                return String.valueOf(Integer.parseInt(reader.readLine().trim()));
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            return String.valueOf(carried);
        }
    }

    private void writeVersion(String name, String version) {
        File file = versionFile(name);
        file.getParentFile().mkdirs();
        try {
            FileWriter writer = new FileWriter(file);
            // The text is written as given, with no check that it is a number; a later read of a
            // non-number returns the built-in version.
            writer.write(version);
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The first address of this device that is not a loopback one, or "". */
    public static String getIp() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    // Only 4-byte addresses pass, so IPv6 ones are skipped; interfaces are tried
                    // in the order the system lists them.
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
        }
        return "";
    }
}
