/*
 * Holds one reading of the receiver's input signal. updateHDMIRxInfo copies it from a native array
 * in the order status, width, height, frame rate.
 */
package com.tordalia.hardware;

/** HDMIRxStatus, the signal on the HDMI-RX input. */
public class HDMIRxStatus {
    /** 0 not ready, 1 ready. */
    public int status;
    public int width;
    public int height;
    /** Frame rate. */
    public int freq;

    /**
     * updateHDMIRxInfo, reads the signal from the receiver.
     */
    public void updateHDMIRxInfo() {
        // The array needs at least four entries; a shorter one throws after the earlier fields are
        // already overwritten.
        int[] info = _getHDMIRxInfo();
        status = info[0];
        width = info[1];
        height = info[2];
        freq = info[3];
    }

    // /* Native method*/
    private native int[] _getHDMIRxInfo();
}
