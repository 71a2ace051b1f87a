package com.fy8848.expressapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Starts the server stand-in on a free loopback port with its own data folder and points the
 * JVM's HTTP proxy at it, so the app's fixed server address reaches it.
 */
public class TestServer {
    public final File FoData;
    public HttpServer FoServer;

    public TestServer(String sVersion) throws Exception {
        FoData = Files.createTempDirectory("stubdata").toFile();
        Files.writeString(new File(FoData, "version.txt").toPath(), sVersion);
        Files.writeString(new File(FoData, "rights.txt").toPath(), "A1B2C3D4E5,1,u001,张三,001,11010100001,东城站\n");
        start();
    }

    public void start() throws Exception {
        FoServer = StubServer.start(0, FoData);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(FoServer.getAddress().getPort()));
    }

    public void stop() {
        FoServer.stop(0);
    }

    /** Presses the positive button of the newest dialog and lets its click run. */
    public static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds or 10 s pass; returns the condition. */
    public static boolean waitFor(BooleanSupplier oCond) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (oCond.getAsBoolean())
                return true;
            Thread.sleep(50);
        }
        return false;
    }
}
