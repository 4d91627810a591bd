/*
 * Runs the whole HDMI-RX flow once under Robolectric through RtkHDMIRxManager2 and prints what it
 * sees instead of asserting. addCamera registers a camera "0" with one 1920x1080 output size and
 * one fixed 60 fps range, and HDMIRxTest reuses it. The run plugs the source, reads status and
 * capabilities, sets preview and record parameters, and opens. It then records to a temporary .ts
 * file while the main looper drains, and finally stops, closes and unplugs.
 */
package com.tordalia.hardware;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Range;
import android.util.Size;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/** The example, on Robolectric's camera and HDMISource. */
@RunWith(RobolectricTestRunner.class)
public class HDMIRxExample {
    static void addCamera(Context context) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        // The same single size serves both the MediaRecorder and the SurfaceTexture queries, so
        // both report [1920x1080].
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(1920, 1080)).build());
        shadowOf(characteristics).set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[] {new Range<>(60, 60)});
        // As the only camera, "0" is the first id of getCameraIdList, which the recorder always
        // uses.
        shadowOf(context.getSystemService(CameraManager.class)).addCamera("0", characteristics);
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        addCamera(context);
        RtkHDMIRxManager2 manager = new RtkHDMIRxManager2(context);
        manager.setListener((event, value) -> System.out.println("event " + event + " " + value));
        // Plugged before the status and capability queries, so the printed status has a signal to
        // report.
        HDMISource.plug(1920, 1080, 60);
        HDMIRxStatus status = manager.getHDMIRxStatus();
        System.out.println("plugged " + manager.isHDMIRxPlugged() + ", status " + status.status + " " + status.width
                + "x" + status.height + "@" + status.freq + ", sizes " + Arrays.toString(manager.getSupportedVideoSizes())
                + ", fps " + Arrays.toString(manager.getSupportedFpsRanges()));
        manager.setPreviewDisplay(new SurfaceTexture(0));
        manager.setPreviewParameters(1920, 1080, 60);
        File file = File.createTempFile("hdmirx", ".ts");
        manager.setRecordParameters(new RtkHDMIRxRecorder.VideoConfig(1920, 1080, 60, 8000000),
                new RtkHDMIRxRecorder.AudioConfig(2, 48000, 128000));
        // The descriptor comes from a temporary file opened read-write, so the recording has a
        // real file to write to.
        manager.setOutputFile(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE));
        System.out.println("open " + manager.open() + ", unmute " + manager.unmuteHDMIRxAudio() + ", record to " + file);
        manager.setTranscode(true);
        // Runs the queued camera onOpened and session callbacks, which are posted to the main
        // looper, while transcoding is on; without this the session would never be configured.
        shadowOf(Looper.getMainLooper()).idle();
        manager.setTranscode(false);
        // Closing stops the recording before the device closes, and then the source is unplugged
        // for the final plugged check.
        manager.close();
        HDMISource.unplug();
        System.out.println("closed, plugged " + manager.isHDMIRxPlugged());
    }
}
