package com.tordalia.hardware;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.ParcelFileDescriptor;
import android.os.SystemProperties;
import android.util.Range;
import android.util.Size;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * RtkHDMIRxManager2, controls HDMI-RX preview and recording through RtkHDMIRxRecorder.
 */
public class RtkHDMIRxManager2 {
    private static final String TAG = "RtkHDMIRxManager2";

    private HDMIRxStatus mHDMIRxStatus;
    private RtkHDMIRxRecorder mRtkHDMIRxRecorder;
    private Context mContext;
    private static final String HDMIRX_AUDIO_FORMAT_PROPERTY = "persist.vendor.rtk.hdmirx.raw";

    static {
        // This loads the same native library as RtkAudioRxSource, and loading it a second time in
        // one class loader is ignored.
        System.loadLibrary("rtk-display_ctrl_jni");
    }

    /**
     * Constructor for RtkHDMIRxManager2
     * @param context Interface to global information about an application environment.
     */
    public RtkHDMIRxManager2(Context context) {
        // A context is required because the recorder is built from it below.
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }

        mContext = context;
        mHDMIRxStatus = new HDMIRxStatus();
        mRtkHDMIRxRecorder = new RtkHDMIRxRecorder(mContext);
    }

    /**
     * setPreviewDisplay.
     * @param surfaceTexture Surface, SurfaceTexture preview
     */
    public void setPreviewDisplay(SurfaceTexture surfaceTexture) throws IOException {
        if (null != mRtkHDMIRxRecorder) {
            mRtkHDMIRxRecorder.setPreviewDisplay(surfaceTexture);
        }
    }

    /**
     * setPreviewParameters.
     * @param width Preview width
     * @param height Preview height
     * @param fps Preview frame per second
     */
    public void setPreviewParameters(int width, int height, int fps) {
        if (null != mRtkHDMIRxRecorder) {
            mRtkHDMIRxRecorder.setPreviewParameters(width, height, fps);
        }
    }

    /**
     * open HDMI-RX.
     * Example, hdmiRxManager.open();
     * @return 0 means success
     */
    public int open() {
        if (null != mRtkHDMIRxRecorder) {
            // The audio mode is read from the system property on every open and applied before
            // openHDMIRx, so a property change takes effect at the next open.
            mRtkHDMIRxRecorder.setAudioMode(getAudioMode());
            mRtkHDMIRxRecorder.openHDMIRx();
        }
        // This always returns 0, whatever openHDMIRx does.
        return 0;
    }

    /**
     * close HDMI-RX.
     * Example, hdmiRxManager.close();
     */
    public void close() {
        if (null != mRtkHDMIRxRecorder) {
            mRtkHDMIRxRecorder.closeHDMIRx();
        }
    }

    /**
     * setListener.
     */
    public void setListener(RtkAudioRxSource.HDMIRxListener listener) {
        if (null != mRtkHDMIRxRecorder) {
            mRtkHDMIRxRecorder.setListener(listener);
        }
    }

    /**
     * unmuteHDMIRxAudio.
     */
    public boolean unmuteHDMIRxAudio() {
        boolean status = false;

        if (null != mRtkHDMIRxRecorder) {
            // This returns false when the recorder call fails or no recorder exists.
            status = mRtkHDMIRxRecorder.setHDMIRxAudioRender(true);
        }
        return status;
    }

    /**
     * muteHDMIRxAudio.
     */
    public boolean muteHDMIRxAudio() {
        boolean status = false;

        if (null != mRtkHDMIRxRecorder) {
            status = mRtkHDMIRxRecorder.setHDMIRxAudioRender(false);
        }
        return status;
    }

    /**
     * setRecordParameters,.
     * @param videoParams videoParams
     * @param audioParams audioParams
     */
    public void setRecordParameters(RtkHDMIRxRecorder.VideoConfig videoParams,
            RtkHDMIRxRecorder.AudioConfig audioParams) {
        if (null != mRtkHDMIRxRecorder) {
            mRtkHDMIRxRecorder.setRecordParameters(videoParams, audioParams);
        }
    }

    /**
     * setOutputFile.
     * @param fd Available file descriptor for an existing file.
     *           Example, hdmiRxManager.setOutputFile(ParcelFileDescriptor.fromSocket(socket));
     */
    public void setOutputFile(ParcelFileDescriptor fd) {
        if (null != mRtkHDMIRxRecorder) {
           // A null fd throws NullPointerException here, before the recorder is reached.
           mRtkHDMIRxRecorder.setOutputFile(fd.getFileDescriptor());
        }
    }

    /**
     * setOutputFile.
     * @param fd Available file descriptor for an existing file.
     */
    public void setOutputFile(FileDescriptor fd) {
        if (null != mRtkHDMIRxRecorder) {
           mRtkHDMIRxRecorder.setOutputFile(fd);
        }
    }

    /**
     * setTranscode.
     * @param on on/off
     *           Example, hdmiRxManager.setTranscode(true);
     */
    public void setTranscode(boolean on) {
        if (null == mRtkHDMIRxRecorder) {
            return;
        }
        // true starts recording and false stops it. The record parameters and output file are
        // passed to the recorder through their own setters.
        if (on) {
            mRtkHDMIRxRecorder.startRecording();
        } else {
            mRtkHDMIRxRecorder.stopRecording();
        }
    }

    /**
     * getSupportedVideoSizes.
     * @return Size array
     */
    public Size[] getSupportedVideoSizes() {
        if (null != mRtkHDMIRxRecorder) {
            return mRtkHDMIRxRecorder.getSupportedVideoSizes();
        }
        return null;
    }

    /**
     * getSupportedPreviewSizes.
     * @return Size array
     */
    public Size[] getSupportedPreviewSizes() {
        if (null != mRtkHDMIRxRecorder) {
            return mRtkHDMIRxRecorder.getSupportedPreviewSizes();
        }
        return null;
    }

    /**
     * getSupportedFpsRanges.
     * @return Range array
     */
    public Range<Integer>[] getSupportedFpsRanges() {
        if (null != mRtkHDMIRxRecorder) {
            return mRtkHDMIRxRecorder.getSupportedFpsRanges();
        }
        return null;
    }

    /**
     * isHDMIRxPlugged.
     * @return true: plug; false: unplug;
     */
    public boolean isHDMIRxPlugged() {
        if (null != mRtkHDMIRxRecorder) {
            return mRtkHDMIRxRecorder.isHDMIRxPlugged();
        }
        return false;
    }

    /**
     * getHDMIRxStatus.
     * @return HDMIRxStatus Instance
     */
    public HDMIRxStatus getHDMIRxStatus() {
        if (null != mHDMIRxStatus) {
            // The same HDMIRxStatus instance is returned on every call and is refreshed first.
            mHDMIRxStatus.updateHDMIRxInfo();
        }
        return mHDMIRxStatus;
    }

    /**
     * getAudioMode.
     * @return AudioMode, 0=PCM   1=RAW
     */
    public int getAudioMode() {
        int status = SystemProperties.getInt(HDMIRX_AUDIO_FORMAT_PROPERTY,
            RtkAudioRxSource.HDMIRX_AUDIO_MODE_PCM);

        // Only a property value of exactly 1 selects RAW. Any other value, such as 2 or an unset
        // property, falls back to PCM.
        if (status == RtkAudioRxSource.HDMIRX_AUDIO_MODE_RAW) {
            status = RtkAudioRxSource.HDMIRX_AUDIO_MODE_RAW;
        }
        else {
            status = RtkAudioRxSource.HDMIRX_AUDIO_MODE_PCM;
        }
        return status;
    }
}
