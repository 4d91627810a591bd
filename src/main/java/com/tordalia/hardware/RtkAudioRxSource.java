package com.tordalia.hardware;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.nio.ByteBuffer;

/**
 * RtkAudioRxSource, java interface to capture the HDMI Rx Audio data.
 * @hide
 */
public class RtkAudioRxSource {
    private final static String TAG = "RtkAudioRxSource";

    public static final int HDMIRX_AUDIO_MODE_PCM  = 0;
    public static final int HDMIRX_AUDIO_MODE_RAW  = 1;

    /**
     * These codes are matched against the what value passed to postEventFromNative, so they must
     * agree with the codes the native layer posts.
     */
    private final static int EVENT_DATA_AVAILABLE      = 1;
    private final static int EVENT_HDMIRX_HOTPLUG_IN   = 2;
    private final static int EVENT_HDMIRX_HOTPULL_OUT  = 3;

    private CallbackHandler mCallbackHandler = null;
    private Callback mCallback = null;
    private HDMIRxListener mListener = null;

    static {
        // This must load before the constructor's first native call.
        System.loadLibrary("rtk-display_ctrl_jni");
    }

    /**
    * Constructor for RtkAudioRxSource
    */
    public RtkAudioRxSource() {
        // /* Native Ctor*/
        _nativeInit();
    }

    /**
     * Native teardown runs only when this object is garbage-collected.
     */
    @Override
    protected void finalize() throws Throwable {
        // /* Native Dtor*/
        _nativeFinalize();

        super.finalize();
    }

    /**
     * createHDMIRxAudioInstance.
     * @param samplerate HDMI-RX audio samplerate
     * @param channel HDMI-RX audio channel
     * @param mode HDMI-RX audio mode
     * @retval true  success
     * @retval flase fail
     */
    public boolean createHDMIRxAudioInstance(int samplerate, int channel, int mode) {
        return _createHDMIRxAudioInstance(samplerate, channel, mode);
    }

    /**
     * deleteHDMIRxAudioInstance.
     * @retval true  success
     * @retval flase fail
     */
    public boolean deleteHDMIRxAudioInstance() {
        return _deleteHDMIRxAudioInstance();
    }

    /**
     * setHDMIRxAudioRender.
     * @param on HDMI-RX audio render on/off
     * @retval true  success
     * @retval flase fail
     */
    public boolean setHDMIRxAudioRender(boolean on) {
        return _setHDMIRxAudioRender(on);
    }

    /**
     * setHDMIRxAudioRecord.
     * @param on HDMI-RX audio record on/off
     * @retval true  success
     * @retval flase fail
     */
    public boolean setHDMIRxAudioRecord(boolean on) {
        return _setHDMIRxAudioRecord(on);
    }

    /**
     * setHDMIRxAudioVolume.
     * @param vol HDMI-RX audio volume
     * @retval true  success
     * @retval flase fail
     */
    public boolean setHDMIRxAudioVolume(int vol) {
        return _setHDMIRxAudioVolume(vol);
    }

    /**
     * captureHDMIRxAudioData.
     * @param audioData HDMI-RX audio PCM Data. Data format, Interleaved
     * @return HDMI-RX audio valid size
     */
    public int captureHDMIRxAudioData(byte [] audioData) {
        return _captureHDMIRxAudioData(audioData);
    }

    /**
     * Listener for HDMI-RX events.
     */
    public interface HDMIRxListener {
        int EVENT_HDMIRX_VIDEO_HOTPLUG = 1;

        void onEvent(int event, int value);
    }

    /**
     * setAudioCallback.
     * @param cb HDMI-RX audio capture
     * @param handler Handler need be created
     */
    public void setCallback(Callback cb, Handler handler) {
        // handler must not be null, since its looper is read here. onAudioDataAvailable then runs
        // on that looper's thread.
        mCallbackHandler = new CallbackHandler(this, handler.getLooper());
        mCallback = cb;
    }

    public abstract static class Callback {
        public abstract void onAudioDataAvailable(long timestamp, ByteBuffer byteBuffer);
    }

    /**
     * setListener.
     */
    public void setListener(HDMIRxListener listener) {
        mListener = listener;
    }

    private class CallbackHandler extends Handler {
        private RtkAudioRxSource mSource;

        public CallbackHandler(RtkAudioRxSource source, Looper looper) {
            super(looper);
            mSource = source;
        }

        @Override
        public void handleMessage(Message msg) {
            // mCallback is read when the message is handled, not when it is posted, so data events
            // queued before a callback exists are dropped here.
            if (mCallback == null) {
                return;
            }
            switch (msg.what) {
                case EVENT_DATA_AVAILABLE:
                    long timestamp_us;
                    long timestamp_us_H = msg.arg1;
                    long timestamp_us_L = msg.arg2;
                    // arg1 carries whole seconds and arg2 the microseconds within that second, so
                    // 3 and 250000 give 3250000 us. Both halves are already long, so the multiply
                    // cannot overflow int.
                    timestamp_us = timestamp_us_H * 1000000 + timestamp_us_L;

                    mCallback.onAudioDataAvailable(timestamp_us, (ByteBuffer)msg.obj);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Hotplug events call the listener directly on the calling thread. Every other code is queued
     * to the handler's looper, and only if setCallback has run; otherwise it is dropped.
     */
    private void postEventFromNative(int what, int arg1, int arg2, Object obj) {
        switch (what) {
            case EVENT_HDMIRX_HOTPLUG_IN:
                if (null != mListener) {
                    // The value is 1 for plugged in and 0 for pulled out.
                    mListener.onEvent(HDMIRxListener.EVENT_HDMIRX_VIDEO_HOTPLUG, 1);
                }
                break;

            case EVENT_HDMIRX_HOTPULL_OUT:
                if (null != mListener) {
                    mListener.onEvent(HDMIRxListener.EVENT_HDMIRX_VIDEO_HOTPLUG, 0);
                }
                break;

            default:
                if (mCallbackHandler != null) {
                    Message msg = mCallbackHandler.obtainMessage(what, arg1, arg2, obj);
                    mCallbackHandler.sendMessage(msg);
                }
                break;
        }
    }

    // /* Native method*/
    private native void     _nativeInit();
    private native void     _nativeFinalize();
    private native boolean  _createHDMIRxAudioInstance(int samplerate, int channel, int mode);
    private native boolean  _deleteHDMIRxAudioInstance();
    private native boolean  _setHDMIRxAudioRender(boolean on);
    private native boolean  _setHDMIRxAudioRecord(boolean on);
    private native boolean  _setHDMIRxAudioVolume(int vol);
    private native int      _captureHDMIRxAudioData(byte [] audioData);
}
