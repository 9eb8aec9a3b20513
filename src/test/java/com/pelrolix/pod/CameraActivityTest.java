package com.pelrolix.pod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    @Test public void launchShowsCameraScreen() {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        FrameLayout frame = (FrameLayout) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertNotNull(((ImageView) frame.getChildAt(2)).getDrawable());
        assertEquals("Dokumentum mód: BE", ((Button) frame.getChildAt(3)).getText().toString());
        Button shutter = (Button) frame.getChildAt(4);
        assertEquals("POD fénykép készítése", shutter.getText().toString());
        assertFalse(shutter.isEnabled());
        assertEquals("Kamera indítása…", ((TextView) frame.getChildAt(5)).getText().toString());
    }
}
