/*
 * Drives the HDMI-RX input through the first camera2 device: openHDMIRx creates the audio instance
 * and opens the camera, and onOpened builds a capture session. That session always targets the
 * preview SurfaceTexture and, while a MediaRecorder exists, the recorder's surface too, so
 * startRecording and stopRecording each rebuild it. The setters must run first: preview display
 * and parameters before the camera opens, and record parameters and output descriptor before
 * startRecording. The camera and session callbacks share mCameraDevice with closeHDMIRx, which
 * clears it so that a session configured later closes itself.
 */
package com.tordalia.hardware;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * RtkHDMIRxRecorder, previews and records the HDMI-RX input, a camera to Android.
 */
public class RtkHDMIRxRecorder {
    private static final String TAG = "RtkHDMIRxRecorder";

    private Context mContext;
    private CameraManager mCameraManager;
    private RtkAudioRxSource mAudioRxSource = new RtkAudioRxSource();
    /**
     * Every camera and session callback is delivered through this main-looper handler, so the
     * callbacks run one at a time on the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private SurfaceTexture mSurfaceTexture;
    private int mWidth;
    private int mHeight;
    private int mFps;
    private int mAudioMode;
    /**
     * Set only in onOpened and cleared in closeHDMIRx; createSession returns early while it is
     * null, and onConfigured compares against it to drop sessions of a closed device.
     */
    private CameraDevice mCameraDevice;
    private VideoConfig mVideoConfig;
    private AudioConfig mAudioConfig;
    private FileDescriptor mOutputFd;
    /**
     * Non-null exactly between a successful startRecording and stopRecording; while set,
     * createSession adds its surface as a second target.
     */
    private MediaRecorder mMediaRecorder;

    public static class VideoConfig {
        public int width;
        public int height;
        public int fps;
        public int bitrate;

        public VideoConfig(int width, int height, int fps, int bitrate) {
            this.width = width;
            this.height = height;
            this.fps = fps;
            this.bitrate = bitrate;
        }
    }

    public static class AudioConfig {
        public int channelCount;
        public int sampleRate;
        public int bitrate;

        public AudioConfig(int channelCount, int sampleRate, int bitrate) {
            this.channelCount = channelCount;
            this.sampleRate = sampleRate;
            this.bitrate = bitrate;
        }
    }

    public RtkHDMIRxRecorder(Context context) {
        mContext = context;
        mCameraManager = context.getSystemService(CameraManager.class);
    }

    public void setPreviewDisplay(SurfaceTexture surfaceTexture) {
        mSurfaceTexture = surfaceTexture;
    }

    public void setPreviewParameters(int width, int height, int fps) {
        mWidth = width;
        mHeight = height;
        mFps = fps;
    }

    public void setAudioMode(int mode) {
        mAudioMode = mode;
    }

    /** Starts the audio, and the camera's preview once open. */
    public void openHDMIRx() {
        // Only the mode is configurable; rate and channel count are always 48000 and 2. Audio
        // starts before the camera, and a camera access failure below is only logged, so the audio
        // instance stays created.
        mAudioRxSource.createHDMIRxAudioInstance(48000, 2, mAudioMode);
        try {
            // Always opens the first id in the list; an empty list throws
            // ArrayIndexOutOfBoundsException, which is not caught here.
            mCameraManager.openCamera(mCameraManager.getCameraIdList()[0], new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    mCameraDevice = camera;
                    createSession();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // On disconnect or error only the device handed in is closed; mCameraDevice is
                    // left unchanged.
                    camera.close();
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    camera.close();
                }
            }, mHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "openHDMIRx", e);
        }
    }

    public void closeHDMIRx() {
        // stopRecording calls createSession, which starts a preview-only session on the still-open
        // device; its onConfigured then finds mCameraDevice cleared below and closes that session.
        stopRecording();
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        mAudioRxSource.deleteHDMIRxAudioInstance();
    }

    /** A session on the preview, and on the recording while there is one. */
    private void createSession() {
        // Kept in a local so the callback can tell whether this device was closed while the
        // session was being configured.
        CameraDevice camera = mCameraDevice;
        if (camera == null) {
            return;
        }
        List<Surface> surfaces = new ArrayList<>();
        // Needs setPreviewDisplay first, or this throws NullPointerException. The preview buffer
        // takes the preview size, for example 1920x1080, not the recording size.
        mSurfaceTexture.setDefaultBufferSize(mWidth, mHeight);
        surfaces.add(new Surface(mSurfaceTexture));
        if (mMediaRecorder != null) {
            surfaces.add(mMediaRecorder.getSurface());
        }
        try {
            camera.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    if (camera != mCameraDevice) {
                        // closed meanwhile
                        session.close();
                        return;
                    }
                    try {
                        CaptureRequest.Builder builder = camera.createCaptureRequest(
                                surfaces.size() > 1 ? CameraDevice.TEMPLATE_RECORD : CameraDevice.TEMPLATE_PREVIEW);
                        for (Surface surface : surfaces) {
                            builder.addTarget(surface);
                        }
                        // Pins auto-exposure to one rate: setPreviewParameters(1920, 1080, 60)
                        // gives the range [60, 60], even while recording with a different
                        // VideoConfig.fps.
                        builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<>(mFps, mFps));
                        // Creating a new session on the device closes the previous one, so this
                        // repeating request replaces the earlier preview or recording stream.
                        session.setRepeatingRequest(builder.build(), null, mHandler);
                    } catch (CameraAccessException e) {
                        Log.e(TAG, "setRepeatingRequest", e);
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    // Only logged, so nothing streams until the next createSession.
                    Log.e(TAG, "onConfigureFailed");
                }
            }, mHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "createCaptureSession", e);
        }
    }

    public void setListener(RtkAudioRxSource.HDMIRxListener listener) {
        mAudioRxSource.setListener(listener);
    }

    public boolean setHDMIRxAudioRender(boolean on) {
        return mAudioRxSource.setHDMIRxAudioRender(on);
    }

    public void setRecordParameters(VideoConfig videoParams, AudioConfig audioParams) {
        mVideoConfig = videoParams;
        mAudioConfig = audioParams;
    }

    public void setOutputFile(FileDescriptor fd) {
        mOutputFd = fd;
    }

    /** Records MPEG-2 TS to the output file. */
    public void startRecording() {
        // The calls follow MediaRecorder's required order: sources, then output format, then
        // encoders and their parameters, then output file and prepare.
        MediaRecorder recorder = new MediaRecorder(mContext);
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_2_TS);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // setRecordParameters must have been called; a null config throws NullPointerException
        // before anything is prepared.
        recorder.setVideoSize(mVideoConfig.width, mVideoConfig.height);
        recorder.setVideoFrameRate(mVideoConfig.fps);
        recorder.setVideoEncodingBitRate(mVideoConfig.bitrate);
        recorder.setAudioChannels(mAudioConfig.channelCount);
        recorder.setAudioSamplingRate(mAudioConfig.sampleRate);
        recorder.setAudioEncodingBitRate(mAudioConfig.bitrate);
        recorder.setOutputFile(mOutputFd);
        try {
            // If prepare fails, the recorder is released and returned early, so mMediaRecorder,
            // the audio record flag and the session stay as they were.
            recorder.prepare();
        } catch (IOException e) {
            Log.e(TAG, "startRecording", e);
            recorder.release();
            return;
        }
        recorder.start();
        // Assigned only after start succeeds, so the createSession below adds this recorder's
        // surface to the new session.
        mMediaRecorder = recorder;
        mAudioRxSource.setHDMIRxAudioRecord(true);
        createSession();
    }

    public void stopRecording() {
        if (mMediaRecorder == null) {
            return;
        }
        // After stop and release, the field is cleared first so that the rebuilt session targets
        // the preview only.
        mMediaRecorder.stop();
        mMediaRecorder.release();
        mMediaRecorder = null;
        mAudioRxSource.setHDMIRxAudioRecord(false);
        createSession();
    }

    public Size[] getSupportedVideoSizes() {
        // Output sizes of the first camera for a MediaRecorder surface. The preview query below
        // asks the same map for SurfaceTexture sizes.
        return getCharacteristic(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                .getOutputSizes(MediaRecorder.class);
    }

    public Size[] getSupportedPreviewSizes() {
        return getCharacteristic(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                .getOutputSizes(SurfaceTexture.class);
    }

    public Range<Integer>[] getSupportedFpsRanges() {
        return getCharacteristic(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
    }

    private <T> T getCharacteristic(CameraCharacteristics.Key<T> key) {
        try {
            // Looks up the first camera id on every call; an access failure is rethrown unchecked
            // as IllegalStateException.
            return mCameraManager.getCameraCharacteristics(mCameraManager.getCameraIdList()[0]).get(key);
        } catch (CameraAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isHDMIRxPlugged() {
        return _isHDMIRxPlugged();
    }

    // /* Native method*/
    private native boolean _isHDMIRxPlugged();
}
