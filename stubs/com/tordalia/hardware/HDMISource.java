package com.tordalia.hardware;

/**
 * Stand-in for the HDMI source at the far end of the cable, in stubs/hdmirx-device.c.
 */
public final class HDMISource {
    static {
        System.loadLibrary("rtk-display_ctrl_jni");
    }

    // /* Native method*/
    public static native void plug(int width, int height, int fps);
    public static native void unplug();
    /** Reaches the receiver only while an audio instance records. */
    public static native void play(byte[] pcm, long timestampUs);
    /** Read-backs of the receiver. */
    public static native boolean isRendering();
    public static native int getVolume();
}
