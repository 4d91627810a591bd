/*
 * Checks RtkAudioRxSource and RtkHDMIRxManager2 against HDMISource under Robolectric: audio
 * instance lifetime, audio delivery while recording, open, mute and close, recording
 * configuration, capability and cable queries, and the audio-mode property. Each test gets a fresh
 * source and manager. The @After hook deletes the audio instance and unplugs, so receiver state
 * does not carry into the next test. Camera and session callbacks are posted to the main looper,
 * so tests drain it before reading the recorder's private fields through reflection.
 */
package com.tordalia.hardware;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HDMIRxTest {
    private final RtkAudioRxSource mSource = new RtkAudioRxSource();
    private final StringBuilder mEvents = new StringBuilder();
    private final RtkHDMIRxManager2 mManager = new RtkHDMIRxManager2(RuntimeEnvironment.getApplication());

    @After
    public void leaveTheReceiverAsFound() {
        // Runs whether or not the test created an instance; deleting when none exists just returns
        // false.
        mSource.deleteHDMIRxAudioInstance();
        HDMISource.unplug();
    }

    private void open() throws Exception {
        HDMIRxExample.addCamera(RuntimeEnvironment.getApplication());
        mManager.setPreviewDisplay(new SurfaceTexture(0));
        mManager.open();
    }

    private <T> T recorderField(String name) {
        // Reads through the manager's private mRtkHDMIRxRecorder into a recorder field, so
        // renaming either field breaks these tests.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(mManager, "mRtkHDMIRxRecorder"), name);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void audioInstanceIsCreatedOnceAndTakesRenderAndVolume() {
        assertTrue(mSource.createHDMIRxAudioInstance(48000, 2, 0));
        // The second create returns false while an instance exists; likewise the second delete
        // below returns false once it is gone.
        assertFalse(mSource.createHDMIRxAudioInstance(48000, 2, 0));
        assertTrue(mSource.setHDMIRxAudioRender(true) && HDMISource.isRendering());
        assertTrue(mSource.setHDMIRxAudioVolume(30));
        assertEquals(30, HDMISource.getVolume());
        assertTrue(mSource.deleteHDMIRxAudioInstance());
        assertFalse(mSource.deleteHDMIRxAudioInstance());
    }

    @Test
    public void audioPlayedWhileRecordingReachesTheCallback() {
        mSource.setCallback(new RtkAudioRxSource.Callback() {
            @Override
            public void onAudioDataAvailable(long timestamp, ByteBuffer byteBuffer) {
                mEvents.append(timestamp).append(Arrays.toString(byteBuffer.array()));
            }
        }, new Handler(Looper.getMainLooper()));
        mSource.createHDMIRxAudioInstance(48000, 2, 0);
        mSource.setHDMIRxAudioRecord(true);
        // Only audio played while record is on reaches the callback: [1, 2] at 3250000 is
        // delivered, and [3] at 4000000 is not.
        HDMISource.play(new byte[] {1, 2}, 3250000);
        mSource.setHDMIRxAudioRecord(false);
        HDMISource.play(new byte[] {3}, 4000000);
        // The callback goes through the main-looper handler, so nothing is appended until the
        // looper is drained.
        idle();
        assertEquals("3250000[1, 2]", mEvents.toString());
    }

    @Test
    public void openPreviewsAndMutesAndCloseStops() throws Exception {
        open();
        // One task runs onOpened, which sets mCameraDevice.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertNotNull(recorderField("mCameraDevice"));
        assertTrue(mManager.unmuteHDMIRxAudio() && HDMISource.isRendering());
        assertTrue(mManager.muteHDMIRxAudio());
        assertFalse(HDMISource.isRendering());
        mManager.close();
        idle();
        // close clears mCameraDevice at once; the earlier idle runs any session callback that is
        // still pending.
        assertNull(recorderField("mCameraDevice"));
        // close deleted the audio instance, so rendering can no longer be switched on.
        assertFalse(mManager.unmuteHDMIRxAudio());
    }

    @Test
    public void recordingTakesTheConfigsAndRecordsAudio() throws Exception {
        open();
        ParcelFileDescriptor fd = ParcelFileDescriptor.createPipe()[1];
        mManager.setRecordParameters(new RtkHDMIRxRecorder.VideoConfig(1280, 720, 30, 4000000),
                new RtkHDMIRxRecorder.AudioConfig(1, 44100, 96000));
        mManager.setOutputFile(fd);
        mManager.setTranscode(true);
        idle();
        // After idle, startRecording has finished and mMediaRecorder holds the recorder built from
        // these configs.
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) recorderField("mMediaRecorder"));
        // Compares only video size, frame rate and both bitrates; the AudioConfig channel count
        // and sample rate are not checked.
        assertEquals("1280x720@30 4000000 96000", recorder.getVideoWidth() + "x" + recorder.getVideoHeight() + "@"
                + recorder.getVideoFrameRate() + " " + recorder.getVideoEncodingBitRate() + " "
                + recorder.getAudioEncodingBitRate());
        assertSame(fd.getFileDescriptor(), recorder.getOutputFileDescriptor());
        HDMISource.play(new byte[] {1, 2}, 0);
        mManager.setTranscode(false);
        idle();
        HDMISource.play(new byte[] {3}, 0);
        // setTranscode(false) stopped and released the recorder.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        byte[] data = new byte[3];
        // Only [1, 2], played while recording, was captured: the call returns the 2 bytes copied,
        // and the third slot keeps its 0; [3] played after stopping is absent.
        assertEquals(2, mSource.captureHDMIRxAudioData(data));
        assertArrayEquals(new byte[] {1, 2, 0}, data);
    }

    @Test
    public void queriesFollowTheCameraAndTheCable() {
        HDMIRxExample.addCamera(RuntimeEnvironment.getApplication());
        assertEquals("[1920x1080][1920x1080][[60, 60]]",
                Arrays.toString(mManager.getSupportedVideoSizes()) + Arrays.toString(mManager.getSupportedPreviewSizes())
                + Arrays.toString(mManager.getSupportedFpsRanges()));
        mManager.setListener((event, value) -> mEvents.append(event).append(value));
        HDMISource.plug(1920, 1080, 60);
        HDMIRxStatus status = mManager.getHDMIRxStatus();
        assertEquals("true 1 1920x1080@60", mManager.isHDMIRxPlugged() + " " + status.status + " " + status.width + "x"
                + status.height + "@" + status.freq);
        HDMISource.unplug();
        assertFalse(mManager.isHDMIRxPlugged());
        assertEquals(0, mManager.getHDMIRxStatus().status);
        // Each listener call appends the event and then the value, so "1110" is two calls: "11" on
        // plug and "10" on unplug.
        assertEquals("1110", mEvents.toString());
    }

    @Test
    public void audioModeIsRawOnlyForPropertyOne() {
        // Only "1" selects RAW; any other value, such as "2", gives PCM.
        ShadowSystemProperties.override("persist.vendor.rtk.hdmirx.raw", "1");
        assertEquals(RtkAudioRxSource.HDMIRX_AUDIO_MODE_RAW, mManager.getAudioMode());
        ShadowSystemProperties.override("persist.vendor.rtk.hdmirx.raw", "2");
        assertEquals(RtkAudioRxSource.HDMIRX_AUDIO_MODE_PCM, mManager.getAudioMode());
    }
}
