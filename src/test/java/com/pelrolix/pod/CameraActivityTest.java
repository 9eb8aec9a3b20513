package com.pelrolix.pod;

import static com.pelrolix.pod.StartApp.button;
import static com.pelrolix.pod.StartApp.find;
import static com.pelrolix.pod.StartApp.shown;
import static com.pelrolix.pod.StartApp.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.media.ImageReader;
import android.net.Uri;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.util.Size;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;

import camera.StandInCamera;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    /**
     * 1600x1200 is 1,920,000 pixels, a single offered JPEG size that the size tests show is used
     * as it stands.
     */
    private static final Size PAGE = new Size(1600, 1200);
    /**
     * Status text expected once the preview runs in document mode; most tests compare against it
     * after setup or after a retake.
     */
    private static final String READY = "Igazítsd a teljes POD-lapot a kerethez.";
    /**
     * Hint that shown() returns while a captured photo is under review.
     */
    private static final String REVIEW = "Ellenőrizd: teljes POD, minden sarok és aláírás jól látható?";

    /** A JPEG page of the given grey with rows of word-sized blocks in the ink's grey; the same grey gives a flat page. */
    private static byte[] page(int width, int height, int paper, int ink) throws IOException {
        // The image is RGB, but every colour used is a grey with equal channels, so text and paper
        // differ only in brightness.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D pen = image.createGraphics();
        pen.setColor(new java.awt.Color(paper, paper, paper));
        pen.fillRect(0, 0, width, height);
        pen.setColor(new java.awt.Color(ink, ink, ink));
        // Blocks 24x30 are placed every 48 px across and every 80 px down, inside the middle 80%
        // of each side; for 1600x1200, x runs 160..1408 and y runs 120..1040, giving 27 columns by
        // 12 rows.
        for (int y = height / 10; y < height * 9 / 10; y += 80) for (int x = width / 10; x < width * 9 / 10; x += 48) pen.fillRect(x, y, 24, 30);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // JPEG is lossy, so decoded pixels are only close to the paper and ink values, not exact.
        ImageIO.write(image, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    /** Launches the app with a back camera that offers these sizes and sees the scene, its preview running. */
    private static ActivityController<CameraActivity> ready(byte[] scene, Size... sizes) {
        // launch() grants the camera permission, which the error test shows the activity needs
        // before it will use any camera.
        ActivityController<CameraActivity> app = StartApp.launch();
        StandInCamera.install(app.get(), CameraCharacteristics.LENS_FACING_BACK, sizes);
        StandInCamera.aim(scene);
        // The camera is installed and the scene aimed before the surface becomes available, so the
        // activity finds camera "0" and is ready to capture when the preview starts.
        StartApp.showPreview(app.get());
        return app;
    }

    private static Cursor gallery(Activity activity) {
        // The projection order fixes the indices the tests read: 0 is _ID, 1 is DISPLAY_NAME, 2 is
        // MIME_TYPE and 3 is IS_PENDING; with no selection, every image row is returned.
        return activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME,
                        MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.IS_PENDING}, null, null, null);
    }

    /** The gallery Uri of the photo that the cursor stands on. */
    private static Uri uri(Cursor photo) {
        // Column 0 is _ID, so the Uri is the collection Uri followed by that id.
        return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo.getString(0));
    }

    private static byte[] read(Activity activity, Uri photo) throws IOException {
        try (InputStream input = activity.getContentResolver().openInputStream(photo)) { return input.readAllBytes(); }
    }

    @Test public void launchShowsCameraScreen() {
        // Built without StartApp.launch, so the permission is not granted and no preview surface
        // is given; the screen is checked before any camera work.
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        assertEquals("Kamera indítása…", shown(activity));
        assertEquals("POD fénykép készítése", button(activity, "POD fénykép").getText().toString());
        assertFalse(button(activity, "POD fénykép").isEnabled());
        assertEquals("Dokumentum mód: BE", button(activity, "Dokumentum mód").getText().toString());
        // The last ImageView in drawing order must already carry a drawable at launch.
        assertNotNull(((ImageView) find(activity.findViewById(android.R.id.content), v -> v instanceof ImageView)).getDrawable());
    }

    @Test public void previewReadyEnablesShutter() throws Exception {
        CameraActivity activity = ready(page(1600, 1200, 255, 20), PAGE).get();
        assertEquals(READY, shown(activity));
        assertTrue(button(activity, "POD fénykép").isEnabled());
        // The preview surface goes and comes back, as when the app returns from the background.
        HandlerThread thread = ReflectionHelpers.getField(activity, "cameraThread");
        ImageReader reader = ReflectionHelpers.getField(activity, "reader");
        CameraDevice camera = ReflectionHelpers.getField(activity, "camera");
        TextureView preview = (TextureView) find(activity.findViewById(android.R.id.content), v -> v instanceof TextureView);
        preview.getSurfaceTextureListener().onSurfaceTextureDestroyed(preview.getSurfaceTexture());
        StartApp.showPreview(activity);
        // Waits at most one second for the old camera thread to end before checking that it is no
        // longer alive.
        thread.join(1000);
        assertFalse(thread.isAlive());
        assertFalse(reader.getSurface().isValid());
        // The shadow's closed flag shows the old CameraDevice was closed when the surface was
        // destroyed.
        assertTrue(ReflectionHelpers.<Boolean>getField(Shadow.extract(camera), "closed"));
        assertEquals(READY, shown(activity));
        assertTrue(button(activity, "POD fénykép").isEnabled());
    }

    @Test public void modeToggleHidesGuideAndBack() throws IOException {
        CameraActivity activity = ready(page(1600, 1200, 255, 20), PAGE).get();
        // find() returns the last match in drawing order, so this picks the last view of an
        // anonymous class, which the test treats as the framing guide.
        View guide = find(activity.findViewById(android.R.id.content), v -> v.getClass().isAnonymousClass());
        tap(activity, "Dokumentum mód");
        assertEquals("Dokumentum mód: KI", button(activity, "Dokumentum mód").getText().toString());
        assertEquals(View.GONE, guide.getVisibility());
        assertEquals("Fotó mód", shown(activity));
        tap(activity, "Dokumentum mód");
        assertEquals("Dokumentum mód: BE", button(activity, "Dokumentum mód").getText().toString());
        assertEquals(View.VISIBLE, guide.getVisibility());
        assertEquals("Igazítsd a dokumentumot a fehér kerethez.", shown(activity));
    }

    @Test public void documentPhotoIsSavedCroppedAndGrey() throws IOException {
        CameraActivity activity = ready(page(1600, 1200, 255, 20), PAGE).get();
        tap(activity, "POD fénykép");
        assertEquals(REVIEW, shown(activity));
        try (Cursor photo = gallery(activity)) {
            assertTrue(photo.moveToFirst());
            // The name must be PEBO-POD- followed by digits and .jpg, and IS_PENDING 0 means the
            // row is finished, not still being written.
            assertTrue(photo.getString(1).matches("PEBO-POD-\\d+\\.jpg"));
            assertEquals("image/jpeg", photo.getString(2));
            assertEquals(0, photo.getInt(3));
            byte[] saved = read(activity, uri(photo));
            Bitmap bitmap = BitmapFactory.decodeByteArray(saved, 0, saved.length);
            // The expected 1408x1056 is 88% of each side of 1600x1200 (1600 x 0.88 = 1408, 1200 x
            // 0.88 = 1056), so document mode crops before saving.
            assertEquals(1408, bitmap.getWidth());
            assertEquals(1056, bitmap.getHeight());
            int pixel = bitmap.getPixel(700, 500);
            // Equal channels at a point inside the page show the saved image is greyscale.
            assertTrue(Color.red(pixel) == Color.green(pixel) && Color.green(pixel) == Color.blue(pixel));
        }
    }

    @Test public void retakeDeletesPhotoAndReturnsToCamera() throws IOException {
        CameraActivity activity = ready(page(1600, 1200, 255, 20), PAGE).get();
        tap(activity, "POD fénykép");
        tap(activity, "Újrafotózás");
        // Retake must remove the gallery row as well as leave review, so the count goes back to
        // zero.
        try (Cursor photos = gallery(activity)) { assertEquals(0, photos.getCount()); }
        assertNull(button(activity, "Újrafotózás"));
        assertEquals(READY, shown(activity));
        assertTrue(button(activity, "POD fénykép").isEnabled());
        assertEquals("Dokumentum mód: BE", button(activity, "Dokumentum mód").getText().toString());
    }

    @Test public void acceptReturnsPhotoAndKeepsIt() throws IOException {
        ActivityController<CameraActivity> app = ready(page(1600, 1200, 255, 20), PAGE);
        tap(app.get(), "POD fénykép");
        tap(app.get(), "Jól olvasható");
        assertEquals(Activity.RESULT_OK, shadowOf(app.get()).getResultCode());
        assertTrue(app.get().isFinishing());
        // Destroying after accept must keep the photo, unlike destroy during review in the next
        // test.
        app.destroy();
        try (Cursor photo = gallery(app.get())) {
            assertTrue(photo.moveToFirst());
            assertEquals(uri(photo), shadowOf(app.get()).getResultIntent().getData());
        }
    }

    @Test public void destroyDuringReviewDeletesPhoto() throws IOException {
        ActivityController<CameraActivity> app = ready(page(1600, 1200, 255, 20), PAGE);
        tap(app.get(), "POD fénykép");
        app.destroy();
        try (Cursor photos = gallery(app.get())) { assertEquals(0, photos.getCount()); }
    }

    @Test public void rejectedShotsAreNotSaved() throws IOException {
        // Each scene pairs by index with a problem below: a dark page (30 paper, 0 ink), a page of
        // 800x600 (480,000 pixels), an almost white flat page (252) and a flat mid grey page (128)
        // with no text.
        byte[][] scenes = {page(1600, 1200, 30, 0), page(800, 600, 255, 20), page(1600, 1200, 252, 252), page(1600, 1200, 128, 128)};
        CameraActivity activity = ready(scenes[0], PAGE).get();
        String[] problems = {"A dokumentum túl sötét.", "A dokumentum túl kis felbontású.",
                "A dokumentum túl világos.", "A szöveg túl homályos vagy nem látható."};
        for (int i = 0; i < scenes.length; i++) {
            // The same activity is reused; aiming a new scene before each tap changes what the
            // next capture returns.
            StandInCamera.aim(scenes[i]);
            tap(activity, "POD fénykép");
            assertEquals(problems[i] + " Igazítsd meg, és fotózd újra.", shown(activity));
            assertTrue(button(activity, "POD fénykép").isEnabled());
        }
        // None of the four rejected shots may leave a row in the gallery.
        try (Cursor photos = gallery(activity)) { assertEquals(0, photos.getCount()); }
    }

    @Test public void jpegSizeIsLargestWithinFourMegapixelsElseSmallest() throws IOException {
        // 4000x3000 is 12,000,000 pixels, over four million, while 2304x1728 is 3,981,312, so
        // 2304x1728 is the largest size within the limit and 1280x960 is not chosen.
        CameraActivity activity = ready(page(1600, 1200, 255, 20), new Size(4000, 3000), new Size(2304, 1728), new Size(1280, 960)).get();
        ImageReader reader = ReflectionHelpers.getField(activity, "reader");
        assertEquals(new Size(2304, 1728), new Size(reader.getWidth(), reader.getHeight()));
        // install() always adds id "0", so the camera is removed before a second one is installed
        // in the same test.
        shadowOf((CameraManager) activity.getSystemService(Context.CAMERA_SERVICE)).removeCamera("0");
        // Both offered sizes are above four million pixels (2688x1512 is 4,064,256), so the
        // smaller one is expected.
        activity = ready(page(1600, 1200, 255, 20), new Size(4000, 3000), new Size(2688, 1512)).get();
        reader = ReflectionHelpers.getField(activity, "reader");
        assertEquals(new Size(2688, 1512), new Size(reader.getWidth(), reader.getHeight()));
    }

    @Test public void cameraErrorsKeepShutterDisabled() {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        StandInCamera.install(activity, CameraCharacteristics.LENS_FACING_BACK, PAGE);
        StartApp.showPreview(activity);
        // The first case has no permission, so the shutter stays off even though a back camera
        // exists.
        assertEquals("Engedélyezd a kamerát az alkalmazásban.", shown(activity));
        assertFalse(button(activity, "POD fénykép").isEnabled());
        CameraManager cameras = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).removeCamera("0");
        activity = StartApp.launch().get();
        // The second case offers only a front camera.
        StandInCamera.install(activity, CameraCharacteristics.LENS_FACING_FRONT, PAGE);
        StartApp.showPreview(activity);
        assertEquals("A készüléken nem található hátsó kamera.", shown(activity));
        assertFalse(button(activity, "POD fénykép").isEnabled());
        shadowOf(cameras).removeCamera("0");
        activity = StartApp.launch().get();
        // The third case is a back camera with no JPEG sizes, so JPEG capture is refused.
        StandInCamera.install(activity, CameraCharacteristics.LENS_FACING_BACK);
        StartApp.showPreview(activity);
        assertEquals("A kamera nem tud JPEG-fotót készíteni.", shown(activity));
        assertFalse(button(activity, "POD fénykép").isEnabled());
    }

    @Test public void photoModeSavesCapturedJpegAsItIs() throws IOException {
        byte[] scene = page(1600, 1200, 255, 20);
        CameraActivity activity = ready(scene, PAGE).get();
        tap(activity, "Dokumentum mód");
        tap(activity, "POD fénykép");
        try (Cursor photo = gallery(activity)) {
            assertTrue(photo.moveToFirst());
            // In photo mode the saved bytes must equal the aimed JPEG byte for byte, with no crop,
            // greyscale or re-encoding.
            assertArrayEquals(scene, read(activity, uri(photo)));
        }
    }
}
