// Stand-in for the phone's camera: Robolectric shadows that show one camera to CameraManager and
// hand each still capture aimed at an ImageReader the JPEG bytes of the scene in front of the lens.
package camera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Map;
import java.util.Queue;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowNativeImageReader;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class StandInCamera {
    /** HAL_PIXEL_FORMAT_BLOB, the internal format behind ImageFormat.JPEG. */
    private static final int BLOB = 0x21;
    private static final Map<Surface, Reader> readers = Collections.synchronizedMap(new WeakHashMap<>());
    private static byte[] scene;

    private StandInCamera() { }

    /** Adds camera "0" facing the given way, mounted at 90 degrees, offering these JPEG sizes. */
    public static void install(Context context, int facing, Size... jpegSizes) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : jpegSizes) map.addOutputSize(BLOB, size);
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
    }

    /** Puts a picture in front of the lens: the JPEG that every following capture takes. */
    public static void aim(byte[] jpeg) {
        scene = jpeg;
    }

    @Resetter public static void reset() {
        readers.clear();
        scene = null;
    }

    /** The capture session: a still capture fills each ImageReader that its request targets. */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @Implementation @Override
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            for (Surface target : request.getTargets()) {
                Reader reader = readers.get(target);
                if (reader != null && scene != null) reader.receive(scene);
            }
            return 1;
        }
    }

    /** The ImageReader: it queues the JPEGs it receives and tells its own listener of each one. */
    @Implements(value = ImageReader.class, minSdk = 28, isInAndroidSdk = false, callNativeMethodsByDefault = true)
    public static class Reader extends ShadowNativeImageReader {
        @RealObject private ImageReader imageReader;
        private final Queue<byte[]> jpegs = new ArrayDeque<>();

        @Implementation @Override protected Surface getSurface() {
            Surface surface = super.getSurface();
            readers.put(surface, this);
            return surface;
        }

        private void receive(byte[] jpeg) {
            synchronized (jpegs) { jpegs.add(jpeg); }
            ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
                    ClassParameter.from(Object.class, new WeakReference<>(imageReader)));
        }

        @Implementation protected Image acquireNextImage() {
            byte[] jpeg;
            synchronized (jpegs) { jpeg = jpegs.remove(); }
            return new JpegImage(jpeg, imageReader.getWidth(), imageReader.getHeight());
        }
    }

    /** A captured JPEG; plane 0 holds its bytes, as on a phone. */
    private static final class JpegImage extends Image {
        private final Plane[] planes;
        private final int width, height;

        JpegImage(byte[] jpeg, int width, int height) {
            this.width = width;
            this.height = height;
            planes = new Plane[] {new Plane() {
                @Override public int getRowStride() { return 0; }
                @Override public int getPixelStride() { return 0; }
                @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(jpeg); }
            }};
        }

        @Override public int getFormat() { return ImageFormat.JPEG; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planes; }
        @Override public void close() { }
    }
}
