/*
 * Stands in for the device camera under Robolectric. Setting broken makes open fail the way a busy
 * camera service does, and last keeps the opened camera for assertions. takePicture posts the
 * shutter and picture callbacks to the main looper with the static jpeg bytes, so a test must idle
 * the looper before the picture arrives; the raw callback is never called.
 */
package com.lorvodor.satfinder.prolite;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/** A camera that can fail to open and hands its picture to the main thread, as a device does. */
@Implements(Camera.class)
public class CameraShadow extends ShadowCamera {
    static boolean broken;
    static byte[] jpeg;
    static Camera last;

    @Implementation
    protected static Camera open() {
        if (broken) throw new RuntimeException("Fail to connect to camera service");
        // Records the camera so tests can check its preview and so takePicture can pass it to the
        // picture callback.
        return last = ShadowCamera.open();
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, final Camera.PictureCallback picture) {
        // Posting instead of calling directly keeps the callbacks out of the caller's stack, as on
        // a device.
        new Handler(Looper.getMainLooper()).post(() -> {
            shutter.onShutter();
            picture.onPictureTaken(jpeg, last);
        });
    }
}
