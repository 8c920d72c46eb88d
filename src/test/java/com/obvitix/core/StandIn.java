/*
 * Runs the stub API server in a child JVM and lets tests start it, stop it and build sign-up forms
 * for it. up() launches a server only when nothing answers on port 18088, so several test classes
 * can call it from @BeforeClass and share one server. A test that calls down() must call up()
 * again afterwards, as the definitions tests do in finally blocks.
 */
package com.obvitix.core;

import android.os.Bundle;

import com.obvitix.core.base.APIClient;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Paths;

/**
 * Starts the API server's stand-in from stubs/ as the README does, once for the test run, at the
 * port the manifest's URLs name.
 */
public final class StandIn {
    /**
     * Must name the same port that reachable() probes.
     */
    public static final String BASE = "http://localhost:18088/";
    /** A port nothing listens on. */
    public static final String UNREACHABLE = "http://localhost:1/";

    /**
     * The most recently launched child process; the shutdown hook destroys whichever one this
     * field holds when the test JVM exits.
     */
    private static Process process;

    private StandIn() {
    }

    /** A sign-up form as an app sends it, with a password the stand-in accepts. */
    public static Bundle signupForm(String email, String secret, String imei) {
        Bundle form = new Bundle();
        form.putString(APIClient.PARAM_EMAIL, email);
        form.putString(APIClient.PARAM_PASSWORD, "secret1");
        form.putString(APIClient.PARAM_SECRET, secret);
        form.putString(APIClient.PARAM_IMEI, imei);
        return form;
    }

    /**
     * Synchronized so that two callers cannot both find the port closed and launch two servers.
     */
    public static synchronized void up() throws Exception {
        if (reachable()) {
            return;
        }
        // Uses the same JVM that runs the tests. The relative stubs/ and target/ paths resolve
        // against the working directory.
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        Process started = new ProcessBuilder(java, "stubs/ApiServer.java")
                .redirectErrorStream(true)
                .redirectOutput(new File("target/stand-in.log"))
                .start();
        // The hook is registered only on the first launch. It reads the static field when it runs,
        // so it stops the child that was started last.
        if (process == null) {
            Runtime.getRuntime().addShutdownHook(new Thread(StandIn::stopQuietly));
        }
        process = started;
        // Polls up to 300 times at 100 ms intervals, about 30 seconds in all, until the port
        // accepts a connection.
        for (int i = 0; i < 300 && !reachable(); i++) {
            Thread.sleep(100);
        }
        if (!reachable()) {
            throw new IllegalStateException("the stand-in did not start; see target/stand-in.log");
        }
    }

    /** Stops the stand-in this run started, for a test of the server being down. */
    public static synchronized void down() throws Exception {
        // waitFor makes sure the process has exited before the caller tests the server being down.
        process.destroy();
        process.waitFor();
    }

    private static void stopQuietly() {
        if (process != null) {
            process.destroy();
        }
    }

    /**
     * Only a connection that actually opens counts as up; any IOException, such as a refused
     * connection, counts as down.
     */
    private static boolean reachable() {
        try (Socket socket = new Socket("localhost", 18088)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
