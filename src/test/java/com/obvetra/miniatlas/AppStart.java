/*
 * Runs the app's start against local servers and prints what the first screens show, asserting
 * nothing. It starts SignInServer and an S3 server and stores the shipped SQL as a zipped blob
 * under the database name the app asks for. It then launches SplashActivity and captures the
 * splash window and the first dialog. show prints each window's visible texts and writes a PNG of
 * it, and printTexts walks the view tree depth first. Both servers are stopped in finally, so a
 * failed launch still stops them.
 */
package com.obvetra.miniatlas;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvetra.miniatlas.standin.S3StandIn;
import com.obvetra.miniatlas.standin.SignInServer;
import com.weltabex.atividades.miniatlas.SplashActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jclouds.blobstore.BlobStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on its host (README): starts the stand-ins, launches SplashActivity as a device
 * would and stops at the first screen that waits for the user, printing its texts and writing a
 * screenshot of each window to target/screens. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        // The sign-in URL is a format string. Filling its three placeholders with empty text gives
        // a parsable URL, and the server listens on that URL's port.
        URL auth = new URL(String.format(Host.app().getString(R.string.password_auth_url), "", "", ""));
        SignInServer signIn = SignInServer.start(auth.getPort());
        S3StandIn s3 = S3StandIn.start(Host.app().getString(R.string.amazon_endpoint));
        try {
            // The server holds the shipped content.
            BlobStore store = s3.getBlobStore();
            String bucket = Host.app().getString(R.string.amazon_bucket);
            // A null location lets the jclouds blob store use its default location for the bucket.
            store.createContainerInLocation(null, bucket);
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            // The blob is a zip with one entry, miniatlas.sql, holding the raw resource's text.
            // Closing the zip stream writes its central directory before toByteArray is called.
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                out.putNextEntry(new ZipEntry("miniatlas.sql"));
                out.write(Utils.readRawFile(Host.app(), R.raw.miniatlas).getBytes());
            }
            store.putBlob(bucket, store.blobBuilder(Host.app().getString(R.string.amazon_database))
                    .payload(zip.toByteArray()).build());

            Host.boot();
            SplashActivity splash = Host.launch();
            // The dialog is read right after launch: it is the first screen that waits for the
            // user.
            AlertDialog question = Host.dialog();
            show("splash", splash.getWindow().getDecorView());
            show("question", question.getWindow().getDecorView());
        } finally {
            s3.stop();
            signIn.stop();
        }
    }

    private static void show(String name, View window) throws Exception {
        System.out.println("== " + name);
        printTexts(window);
        // A window that was never laid out has width 0, and createBitmap rejects a zero size. Such
        // a window is measured to at most 720x1280 pixels, the xhdpi size of the 360x640dp
        // qualifiers, and laid out at its measured size.
        if (window.getWidth() == 0) {
            window.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
            window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory. mkdirs creates target/screens on first
        // use.
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: " + file);
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are not printed, so blank labels and empty fields add no lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
