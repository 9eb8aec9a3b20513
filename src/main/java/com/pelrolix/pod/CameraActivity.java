/*
 * Runs a full-screen back-camera screen that previews, takes one JPEG still, checks its quality,
 * optionally turns it into a grey high-contrast document image, saves it to the shared image store
 * and lets the user keep or discard it. Control starts when the preview surface becomes available:
 * openCamera picks the camera and JPEG size and sets up the reader, and the camera's open callback
 * runs startPreview, which enables the shutter. capture sends a still request whose image arrives
 * in the reader listener on the camera thread. That listener saves the image and passes its Uri to
 * showReview on the UI thread, where accepting returns it as the activity result and retaking
 * deletes it.
 */
package com.pelrolix.pod;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.util.Size;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * Fields are shared across two threads: scanMode is flipped by the mode button on the UI thread
 * and read by the image listener on the camera thread, and camera and session are set in
 * camera-thread callbacks and read by capture on the UI thread.
 */
public final class CameraActivity extends Activity {
    private TextureView preview;
    private TextView status;
    private Button shutter;
    private View scanGuide;
    private View review;
    private FrameLayout frame;
    private HandlerThread cameraThread;
    private Handler cameraHandler;
    private ImageReader reader;
    private CameraDevice camera;
    private CameraCaptureSession session;
    /**
     * Holds the saved photo while the review overlay is shown; accept and retake both clear it, so
     * onDestroy deletes only a photo the user left without deciding on.
     */
    private Uri reviewedPhoto;
    private boolean scanMode = true;
    private int jpegOrientation = 90;

    /**
     * Converts density-independent units to pixels with Math.round, e.g. 14 at density 2.75 gives
     * 38.5, which rounds up to 39.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Fill with 14dp rounded corners, shared by the logo backdrop and every button on both the
     * camera screen and the review overlay.
     */
    private GradientDrawable background(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(14));
        return drawable;
    }

    /**
     * Builds the whole view tree in code; children stack in the order they are added, so the
     * preview is at the back and the status bar is on top. The camera is not opened here but from
     * the texture listener, and the shutter starts disabled until startPreview has a running
     * preview.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        frame = new FrameLayout(this);
        frame.setBackgroundColor(Color.BLACK);
        preview = new TextureView(this);
        frame.addView(preview, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        scanGuide = new View(this) {
            @Override protected void onDraw(Canvas canvas) {
                Paint stroke=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
                stroke.setColor(Color.WHITE); stroke.setStyle(Paint.Style.STROKE);
                stroke.setStrokeWidth(dp(3));
                // The guide spans 12%–88% of the width and 18%–74% of the height, e.g. on a
                // 1080x2000 view it runs from x 129.6 to 950.4 and from y 360 to 1480. It is drawn
                // only as a visual aid and plays no part in the crop that enhanceDocument makes.
                float left=getWidth()*.12f, right=getWidth()*.88f, top=getHeight()*.18f, bottom=getHeight()*.74f;
                canvas.drawRoundRect(left,top,right,bottom,dp(8),dp(8),stroke);
            }
        };
        scanGuide.setVisibility(View.VISIBLE);
        frame.addView(scanGuide, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        ImageView peboLogo=new ImageView(this); peboLogo.setImageResource(R.drawable.pebo_logo);
        peboLogo.setScaleType(ImageView.ScaleType.FIT_CENTER); peboLogo.setBackground(background(Color.WHITE)); peboLogo.setPadding(dp(12),dp(7),dp(12),dp(7));
        FrameLayout.LayoutParams logoPlacement=new FrameLayout.LayoutParams(dp(220),dp(58),Gravity.TOP|Gravity.CENTER_HORIZONTAL); logoPlacement.topMargin=dp(22);
        frame.addView(peboLogo,logoPlacement);
        Button modeControl = new Button(this);
        modeControl.setText("Dokumentum mód: BE"); modeControl.setTextColor(Color.WHITE); modeControl.setAllCaps(false); modeControl.setBackground(background(0xff1465ef));
        FrameLayout.LayoutParams modeParams=new FrameLayout.LayoutParams(dp(220),dp(52),Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL); modeParams.bottomMargin=dp(112);
        frame.addView(modeControl,modeParams);
        // The label, guide visibility and status text all follow scanMode; the flag is read only
        // when an image arrives, so the mode in effect at that moment decides whether the photo is
        // enhanced.
        modeControl.setOnClickListener(v->{scanMode=!scanMode; modeControl.setText(scanMode?"Dokumentum mód: BE":"Dokumentum mód: KI"); scanGuide.setVisibility(scanMode?View.VISIBLE:View.GONE); status.setText(scanMode?"Igazítsd a dokumentumot a fehér kerethez.":"Fotó mód");});
        shutter = new Button(this);
        shutter.setText("POD fénykép készítése");
        shutter.setTextColor(Color.WHITE); shutter.setAllCaps(false); shutter.setBackground(background(0xff1465ef)); shutter.setEnabled(false);
        FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(dp(260),dp(56),Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
        lp.bottomMargin=dp(38); frame.addView(shutter,lp);
        status = new TextView(this);
        status.setTextColor(Color.WHITE);
        status.setBackgroundColor(0x88000000);
        status.setText("Kamera indítása…");
        status.setPadding(20,16,20,16);
        FrameLayout.LayoutParams statusLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        statusLayout.topMargin = dp(90);
        frame.addView(status, statusLayout);
        setContentView(frame);
        shutter.setOnClickListener(v -> capture());
        // Only the available event does work; returning true from the destroyed callback lets the
        // TextureView release its SurfaceTexture itself.
        preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            public void onSurfaceTextureAvailable(SurfaceTexture s, int w, int h) { openCamera(); }
            public void onSurfaceTextureSizeChanged(SurfaceTexture s, int w, int h) { }
            public boolean onSurfaceTextureDestroyed(SurfaceTexture s) { return true; }
            public void onSurfaceTextureUpdated(SurfaceTexture s) { }});
    }

    /**
     * Posts to the UI thread because camera-thread callbacks call it too; disabling the shutter
     * stops capture from running against a camera that failed.
     */
    private void error(String message) {
        runOnUiThread(() -> { status.setText(message); shutter.setEnabled(false); });
    }

    /**
     * Each call starts from a released state and builds a new handler thread, reader and camera
     * open request. Any early return leaves the shutter disabled through error.
     */
    private void openCamera() {
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            error("Engedélyezd a kamerát az alkalmazásban.");
            return;
        }
        // A preview surface that comes back (e.g. after the app returns from the background) opens
        // the camera again, so the previous session, camera, reader and thread are released first.
        if (session != null) session.close();
        if (camera != null) camera.close();
        if (reader != null) reader.close();
        if (cameraThread != null) cameraThread.quitSafely();
        session = null; camera = null; reader = null;
        // A new thread per open; the camera state callbacks, session callbacks, repeating request
        // and reader listener all run on its looper.
        cameraThread = new HandlerThread("PEBO camera");
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());
        try {
            CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            String chosen = null;
            // Takes the first back-facing camera in the order the id list gives.
            for (String id : manager.getCameraIdList()) {
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) { chosen = id; break; }
            }
            if (chosen == null) { error("A készüléken nem található hátsó kamera."); return; }
            StreamConfigurationMap map = manager.getCameraCharacteristics(chosen)
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Integer physicalOrientation=manager.getCameraCharacteristics(chosen).get(CameraCharacteristics.SENSOR_ORIENTATION);
            if(physicalOrientation!=null) jpegOrientation=physicalOrientation;
            // Largest JPEG size up to 4 MP; if none fits, the smallest available one
            Size chosenSize = null;
            // getOutputSizes gives null when the camera has no JPEG output at all.
            Size[] jpegSizes = map == null ? null : map.getOutputSizes(ImageFormat.JPEG);
            // Products are computed as long values. Given 4032x3024 (12.2 MP), 2592x1944 (5.04
            // MP), 1920x1080 (2.07 MP) and 1600x1200 (1.92 MP), this loop keeps 1920x1080; the
            // second loop runs only when every size is above 4 MP and then keeps the smallest.
            if (jpegSizes != null) for (Size size : jpegSizes) {
                long pixels = (long) size.getWidth() * size.getHeight();
                if (pixels <= 4_000_000L && (chosenSize == null || pixels > (long) chosenSize.getWidth() * chosenSize.getHeight())) chosenSize = size;
            }
            if (chosenSize == null && jpegSizes != null) for (Size size : jpegSizes) {
                long pixels = (long) size.getWidth() * size.getHeight();
                if (chosenSize == null || pixels < (long) chosenSize.getWidth() * chosenSize.getHeight()) chosenSize = size;
            }
            if (chosenSize == null) { error("A kamera nem tud JPEG-fotót készíteni."); return; }
            // At most two images can be held at once; the listener's try-with-resources closes
            // each one so the slot is freed for the next capture.
            reader = ImageReader.newInstance(chosenSize.getWidth(), chosenSize.getHeight(), ImageFormat.JPEG, 2);
            reader.setOnImageAvailableListener(r -> {
                // Decoding, enhancing and writing all happen here on the camera thread; only view
                // changes are posted to the UI thread.
                try (Image image = r.acquireNextImage()) {
                    ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                    byte[] bytes = new byte[buffer.remaining()];
                    buffer.get(bytes);
                    // The check runs on the unprocessed camera bytes; a failing photo is never
                    // written, and the shutter is re-enabled for another try.
                    String problem = qualityProblem(bytes);
                    if (problem != null) { runOnUiThread(() -> { status.setText(problem + " Igazítsd meg, és fotózd újra."); shutter.setEnabled(true); }); return; }
                    byte[] toSave = scanMode ? enhanceDocument(bytes) : bytes;
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, "PEBO-POD-" + System.currentTimeMillis() + ".jpg");
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    // IS_PENDING 1 keeps the new entry hidden from other apps until the bytes are
                    // fully written; the update below clears it to publish the photo.
                    values.put(MediaStore.Images.Media.IS_PENDING, 1);
                    Uri target = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    // Thrown exceptions reach the catch below, which reports the message and
                    // re-enables the shutter; a failed write first deletes the pending entry.
                    if (target == null) throw new Exception("Nem sikerült létrehozni a fényképet.");
                    // Nested try so that a failed open or write removes the half-created store
                    // entry before the outer catch reports the error.
                    try (OutputStream output = getContentResolver().openOutputStream(target)) {
                        if (output == null) throw new Exception("Nem sikerült menteni a fényképet.");
                        output.write(toSave);
                    } catch (Exception e) { getContentResolver().delete(target, null, null); throw e; }
                    values.clear(); values.put(MediaStore.Images.Media.IS_PENDING, 0);
                    getContentResolver().update(target, values, null, null);
                    runOnUiThread(() -> showReview(target));
                } catch (Exception e) { runOnUiThread(() -> { status.setText("Fotózási hiba: " + e.getMessage()); shutter.setEnabled(true); }); }
            }, cameraHandler);
            // Opening is asynchronous: onOpened stores the device before calling startPreview,
            // which checks that field.
            manager.openCamera(chosen, new CameraDevice.StateCallback() {
                @Override public void onOpened(CameraDevice d) { camera = d; startPreview(); }
                @Override public void onDisconnected(CameraDevice d) { d.close(); error("A kamera megszakadt."); }
                @Override public void onError(CameraDevice d, int code) { d.close(); error("A kamera nem indítható: " + code); }
            }, cameraHandler);
        } catch (Exception e) { error("A kamera nem indítható: " + e.getMessage()); }
    }

    /**
     * Returns null when the photo passes, otherwise a message. The first decode reads only the
     * size and rejects anything under 1000x700; the second decodes at 1/8 scale, so 1920x1080
     * becomes 240x135. The bounds object is reused, so inJustDecodeBounds must be reset or the
     * second decode would return no bitmap.
     */
    private String qualityProblem(byte[] jpeg) {
        BitmapFactory.Options bounds=new BitmapFactory.Options(); bounds.inJustDecodeBounds=true;
        BitmapFactory.decodeByteArray(jpeg,0,jpeg.length,bounds);
        if(bounds.outWidth<1000||bounds.outHeight<700) return "A dokumentum túl kis felbontású.";
        bounds.inJustDecodeBounds=false; bounds.inSampleSize=8; Bitmap bitmap=BitmapFactory.decodeByteArray(jpeg,0,jpeg.length,bounds);
        if(bitmap==null) return "A kép nem olvasható.";
        // Average luminance and horizontal neighbour difference (sharpness) over a sparse grid
        int width=bitmap.getWidth(), height=bitmap.getHeight(), count=0; double total=0, edges=0;
        // Every second pixel from 1 to size-2 is sampled, each with its right neighbour; for
        // 240x135 that is 119 columns by 67 rows, so count is 7973.
        for(int y=1;y<height-1;y+=2) for(int x=1;x<width-1;x+=2){
            // The weights add up to 100, so grey stays within 0–255; pure white gives 25500/100 =
            // 255.
            int c=bitmap.getPixel(x,y); int g=(Color.red(c)*30+Color.green(c)*59+Color.blue(c)*11)/100;
            int n=bitmap.getPixel(x+1,y); int ng=(Color.red(n)*30+Color.green(n)*59+Color.blue(n)*11)/100;
            total+=g; edges+=Math.abs(g-ng); count++;
        }
        // count stays 0 only when the sampled bitmap is under 3 pixels in either dimension, and
        // that case is reported with the too-dark message.
        bitmap.recycle(); if(count==0) return "A dokumentum túl sötét.";
        double brightness=total/count;
        // Limits: a mean grey below 55 counts as too dark, above 248 as too bright, and a mean
        // neighbour difference below 2.5 as blurry or without visible text.
        if(brightness<55) return "A dokumentum túl sötét.";
        if(brightness>248) return "A dokumentum túl világos.";
        if(edges/count<2.5) return "A szöveg túl homályos vagy nem látható.";
        return null;
    }

    /**
     * The overlay is added last, so it sits above every camera-screen view and shows the saved
     * photo as it is stored, enhanced or not.
     */
    private void showReview(Uri photo) {
        reviewedPhoto = photo;
        // The elevation keeps the overlay above the camera screen's buttons (a pressed Material button
        // rises to 6dp), so it covers them and takes their taps.
        FrameLayout overlay = new FrameLayout(this); overlay.setBackgroundColor(Color.BLACK); overlay.setElevation(dp(8));
        ImageView image = new ImageView(this); image.setImageURI(photo); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        overlay.addView(image,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        TextView hint=new TextView(this); hint.setText("Ellenőrizd: teljes POD, minden sarok és aláírás jól látható?");
        hint.setTextColor(Color.WHITE); hint.setTextSize(17); hint.setPadding(dp(18),dp(16),dp(18),dp(16));
        hint.setBackgroundColor(0xcc07182d); overlay.addView(hint,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.TOP));
        Button retake=new Button(this); retake.setText("Újrafotózás"); retake.setTextColor(Color.WHITE); retake.setAllCaps(false); retake.setBackground(background(0xff31435c));
        FrameLayout.LayoutParams retakeParams=new FrameLayout.LayoutParams(dp(250),dp(52),Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL); retakeParams.bottomMargin=dp(108); overlay.addView(retake,retakeParams);
        // Retake deletes the saved entry and clears reviewedPhoto, then removes the overlay and
        // re-enables the shutter; the camera session is still running, so no reopen is needed.
        retake.setOnClickListener(v->{getContentResolver().delete(photo,null,null); reviewedPhoto=null; frame.removeView(overlay); review=null; shutter.setEnabled(true); status.setText("Igazítsd a teljes POD-lapot a kerethez.");});
        Button accept=new Button(this); accept.setText("Jól olvasható, feltöltés"); accept.setTextColor(Color.WHITE); accept.setAllCaps(false); accept.setBackground(background(0xff1465ef));
        FrameLayout.LayoutParams acceptParams=new FrameLayout.LayoutParams(dp(250),dp(56),Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL); acceptParams.bottomMargin=dp(38); overlay.addView(accept,acceptParams);
        // reviewedPhoto is cleared before finish so that onDestroy does not delete the photo being
        // returned as the result data.
        accept.setOnClickListener(v->{reviewedPhoto=null; setResult(RESULT_OK,new Intent().setData(photo)); finish();});
        review=overlay; frame.addView(overlay,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Halves the decode when the photo is above 4 MP, e.g. 2592x1944 decodes at 1296x972. It then
     * crops 6% from each edge: for 1920x1080, cropX is 115 and cropY is 65, giving 1690x950. It
     * converts to grey, raises contrast and re-encodes as JPEG at quality 90.
     */
    private byte[] enhanceDocument(byte[] source) throws Exception {
        BitmapFactory.Options bounds=new BitmapFactory.Options(); bounds.inJustDecodeBounds=true;
        BitmapFactory.decodeByteArray(source,0,source.length,bounds);
        BitmapFactory.Options decode=new BitmapFactory.Options();
        decode.inSampleSize=(long)bounds.outWidth*bounds.outHeight>4_000_000L?2:1;
        Bitmap original=BitmapFactory.decodeByteArray(source,0,source.length,decode);
        if(original==null) throw new Exception("A dokumentumfotó nem olvasható.");
        int cropX=Math.round(original.getWidth()*.06f), cropY=Math.round(original.getHeight()*.06f);
        Bitmap cropped=Bitmap.createBitmap(original.getWidth()-cropX*2, original.getHeight()-cropY*2, Bitmap.Config.ARGB_8888);
        Canvas canvas=new Canvas(cropped); Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        ColorMatrix enhance=new ColorMatrix(); enhance.setSaturation(0f);
        // Each colour channel becomes 1.3·v − 28, clamped, and alpha is unchanged: grey 200
        // becomes 232 and 40 becomes 24, with about 93 as the value that maps to itself.
        ColorMatrix contrast=new ColorMatrix(new float[]{1.3f,0,0,0,-28,0,1.3f,0,0,-28,0,0,1.3f,0,-28,0,0,0,1,0});
        // postConcat applies the contrast after desaturation, so the stretch works on grey values.
        enhance.postConcat(contrast); paint.setColorFilter(new ColorMatrixColorFilter(enhance));
        // Drawing at negative offsets shifts the source so that only its centre region lands
        // inside the smaller bitmap.
        canvas.drawBitmap(original,-cropX,-cropY,paint);
        ByteArrayOutputStream output=new ByteArrayOutputStream();
        if(!cropped.compress(Bitmap.CompressFormat.JPEG,90,output)) throw new Exception("A dokumentumfotó nem menthető.");
        original.recycle(); cropped.recycle(); return output.toByteArray();
    }

    /**
     * Called from onOpened on the camera thread and returns quietly if the texture, camera or
     * reader is missing. The session is created with both the preview and reader surfaces so that
     * a still can target the reader without reconfiguring.
     */
    private void startPreview() {
        try {
            SurfaceTexture surfaceTexture = preview.getSurfaceTexture();
            if (surfaceTexture == null || camera == null || reader == null) return;
            surfaceTexture.setDefaultBufferSize(1920, 1080);
            Surface surface = new Surface(surfaceTexture);
            List<Surface> targets = Arrays.asList(surface, reader.getSurface());
            camera.createCaptureSession(targets, new CameraCaptureSession.StateCallback() {
                @Override public void onConfigured(CameraCaptureSession configured) {
                    session = configured;
                    try {
                        CaptureRequest.Builder builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        // The repeating request targets only the preview, so the reader receives
                        // frames only from capture.
                        builder.addTarget(surface);
                        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        configured.setRepeatingRequest(builder.build(), null, cameraHandler);
                        // The shutter becomes usable only once the repeating preview request has
                        // been accepted.
                        runOnUiThread(() -> { status.setText("Igazítsd a teljes POD-lapot a kerethez."); shutter.setEnabled(true); });
                    } catch (Exception e) { error("Előnézeti hiba: " + e.getMessage()); }
                }
                @Override public void onConfigureFailed(CameraCaptureSession failed) { error("A kamera előnézete nem indítható."); }
            }, cameraHandler);
        } catch (Exception e) { error("Előnézeti hiba: " + e.getMessage()); }
    }

    /**
     * Runs on the UI thread and does nothing until camera, session and reader are all set.
     * Disabling the shutter prevents a second shot; it is re-enabled by the reader listener on
     * failure, by error paths, or by retake.
     */
    private void capture() {
        if (camera == null || session == null || reader == null) return;
        shutter.setEnabled(false);
        status.setText("Fénykép készítése…");
        try {
            CaptureRequest.Builder builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(reader.getSurface());
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            builder.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation);
            // No capture callback is given; the result arrives only as an image in the reader
            // listener.
            session.capture(builder.build(), null, cameraHandler);
        } catch (Exception e) { error("Fotózási hiba: " + e.getMessage()); }
    }

    /**
     * Closes the session before the camera and the reader, then stops the thread and deletes any
     * saved photo the user neither accepted nor retook.
     */
    @Override protected void onDestroy() {
        if (session != null) session.close();
        if (camera != null) camera.close();
        if (reader != null) reader.close();
        if (cameraThread != null) cameraThread.quitSafely();
        if(reviewedPhoto!=null) getContentResolver().delete(reviewedPhoto,null,null);
        super.onDestroy();
    }
}
