package com.bbpos.device;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class provides methods to manage the serial link.
 */
class SerialLinkManager {
    // 0 = not connected, 3 = connected
    private int state;
    private BBDeviceController bridge;
    private SerialPort serialPort;
    private InputStream inputStream;
    private OutputStream outputStream;

    private static char[] hexDigits = "0123456789ABCDEF".toCharArray();

    /**
     * Returns a SerialLinkManager object.
     *
     * @param deviceController	an object of BBDeviceController
     */
    protected SerialLinkManager(BBDeviceController deviceController) {
        bridge = deviceController;
    }

    /**
     * Does nothing if a port is already open. If opening fails, the exception is only printed,
     * state stays at 0, and the controller is not given any streams.
     */
    protected final synchronized void connect() {
        if (serialPort == null) {
            try {
                // Opens the fixed device node at 115200 baud with flags 0.
                serialPort = new SerialPort(new File("/dev/ttyMT1"), 115200, 0);
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (serialPort == null) {
                return;
            }

            outputStream = serialPort.getOutputStream();
            inputStream = serialPort.getInputStream();

            // State is set to 3 before the streams are handed over, so disconnect() will close
            // this port even if the bridge call that follows throws.
            setState(3);
			bridge.connectSerialStreams(inputStream, outputStream);
			bridge.onSerialConnected();
        }
    }

    /**
     * Sets the current connection state.
     *
     * @param state the connection state
     */
    private synchronized void setState(int state) {
        this.state = state;
    }

    /**
     * Closes the serial port and notifies the controller.
     */
    protected final synchronized void disconnect() {
        // Returns early when already disconnected, so onSerialDisconnected fires at most once for each
        // connection.
        if (state == 0) {
            return;
        }

        if (serialPort != null) {
            serialPort.close();
            serialPort = null;
        }

        setState(0);
        bridge.onSerialDisconnected();
    }

    /**
     * Writes two uppercase hex characters per byte, high nibble first. For example, {0x0A, 0xFF}
     * gives "0AFF", and an empty array gives "".
     */
    public static String toHexString(byte[] buffer) {
        char[] chars = new char[buffer.length << 1];

        for (int i = 0; i < buffer.length; i++) {
            // Masking with 255 removes the sign extension, so (byte)-1 becomes 255 and not -1.
            int v = buffer[i] & 255;
            chars[(i << 1)] = hexDigits[(v >>> 4)];
            chars[((i << 1) + 1)] = hexDigits[(v & 0xF)];
        }

        return new String(chars);
    }
    
    
}
