package com.pelrolix.pod;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import camera.StandInCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the app as a user does: mvn test -Dtest=StartApp -Dscene=page.jpg -Dtaps="POD fénykép,Jól olvasható".
 * It plays only the host's part: the camera permission, the preview surface, the camera's scene and the taps.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /** Launches CameraActivity as the launcher does, with the camera permission granted as in Settings. */
    static ActivityController<CameraActivity> launch() {
        ActivityController<CameraActivity> app = Robolectric.buildActivity(CameraActivity.class).setup();
        shadowOf(app.get().getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return app;
    }

    /** Makes the preview's SurfaceTexture available, as Android's renderer does once the view is drawn. */
    static void showPreview(CameraActivity activity) {
        TextureView preview = (TextureView) find(activity.findViewById(android.R.id.content), v -> v instanceof TextureView);
        SurfaceTexture texture = new SurfaceTexture(0);
        preview.setSurfaceTexture(texture);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, preview.getWidth(), preview.getHeight());
        settle();
    }

    /** Waits until the main thread, the camera thread, then the main thread again have nothing left to do. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last view that is wanted, in drawing order. */
    static View find(View view, Predicate<View> wanted) {
        View found = null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View inner = find(((ViewGroup) view).getChildAt(i), wanted);
                if (inner != null) found = inner;
            }
        }
        return found == null && wanted.test(view) ? view : found;
    }

    static Button button(CameraActivity activity, String label) {
        return (Button) find(activity.findViewById(android.R.id.content), v -> v instanceof Button && ((Button) v).getText().toString().startsWith(label));
    }

    /** Taps the centre of the button whose label starts so, with a finger's down and up through the window. */
    static void tap(CameraActivity activity, String label) {
        Button button = button(activity, label);
        int[] at = new int[2];
        button.getLocationInWindow(at);
        float x = at[0] + button.getWidth() / 2f, y = at[1] + button.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View window = activity.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** The status line, or the review's hint while a photo is being reviewed. */
    static String shown(CameraActivity activity) {
        return ((TextView) find(activity.findViewById(android.R.id.content), v -> v instanceof TextView && !(v instanceof Button))).getText().toString();
    }

    @Test public void run() throws Exception {
        byte[] scene = Files.readAllBytes(Paths.get(System.getProperty("scene", "page.jpg")));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(scene, 0, scene.length, bounds);
        CameraActivity activity = launch().get();
        StandInCamera.install(activity, CameraCharacteristics.LENS_FACING_BACK, new Size(bounds.outWidth, bounds.outHeight));
        StandInCamera.aim(scene);
        showPreview(activity);
        System.out.println("indítás: " + shown(activity));
        int step = 0;
        for (String tapped : System.getProperty("taps", "").split(",")) {
            String label = tapped.trim();
            if (label.isEmpty() || activity.isFinishing()) continue;
            if (button(activity, label) == null) { System.out.println(label + ": nincs ilyen gomb"); continue; }
            tap(activity, label);
            File screen = new File("target/screen-" + (++step) + ".png");
            View window = activity.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(picture));
            try (FileOutputStream output = new FileOutputStream(screen)) { picture.compress(Bitmap.CompressFormat.PNG, 100, output); }
            System.out.println(label + ": " + shown(activity) + " [" + screen + "]");
        }
        Intent result = shadowOf(activity).getResultIntent();
        Uri photo = result == null ? null : result.getData();
        System.out.println("eredmény: " + shadowOf(activity).getResultCode() + " " + photo);
        if (photo != null) try (InputStream input = activity.getContentResolver().openInputStream(photo)) {
            BitmapFactory.decodeStream(input, null, bounds);
            System.out.println("mentett fotó: " + bounds.outWidth + "x" + bounds.outHeight);
        }
    }
}
