package com.zenvevo.AVTMobile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServers;

/**
 * The start command (see README): starts the stand-in servers, launches the manifest's launcher
 * activity as Android would, and shows what the user sees: the screen's texts on the console and a
 * PNG in target/screen.png. With -Dgrant=true the permission button is pressed and every
 * permission granted, so the screen after the gate is shown instead.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServers.start();
        // This is the same intent the launcher uses, taken from the manifest.
        Intent launch = App.getInstance().getPackageManager().getLaunchIntentForPackage(App.getInstance().getPackageName());
        // setup() runs the activity through create, start, resume and making it visible.
        Activity activity = Robolectric.buildActivity(resolve(launch), launch).setup().get();
        // Boolean.getBoolean is true only when the system property "grant" equals "true", ignoring
        // case.
        if (Boolean.getBoolean("grant")) {
            AppTestSupport.grantAllPermissions(activity);
            activity = AppTestSupport.waitForNextActivity(activity);
        }
        show(activity);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> resolve(Intent launch) throws ClassNotFoundException {
        String name = App.getInstance().getPackageManager()
                .resolveActivity(launch, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name;
        return (Class<? extends Activity>) Class.forName(name);
    }

    private static void show(Activity activity) throws Exception {
        // Pending layout and posted work run before the texts are read.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        AppTestSupport.texts(root).forEach(System.out::println);
        // At mdpi one dp is one pixel, so the bitmap is 360 × 640.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }
}
