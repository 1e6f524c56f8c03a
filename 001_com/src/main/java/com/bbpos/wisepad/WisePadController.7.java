package com.bbpos.wisepad;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.bbpos.device.BBDeviceController;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.List;

/**
 * Static state is shared by every instance, so only one connection mode is active process-wide.
 * Each public entry point checks connectionMode first and reports INVALID_FUNCTION_IN_CURRENT_MODE
 * when the call does not fit the current mode.
 */
public class WisePadController {

    protected static BBDeviceController bridge;

    static Handler mainHandler = new Handler(Looper.getMainLooper());

    static Context context;

    static BluetoothManager bluetoothManager;

    private static AudioCapture audioManager;

    private static CipherTransform audioChannel;

    private static int retryCount = 0;

    private static AudioDeviceManager audioState;

    private static ConnectionMode connectionMode;

    protected static byte[] prefixBytes = {67, 66, 47, 78, 111, 80, 97};

    protected static final byte[] magicBytes = {-52, 109, 97, 29};

    /**
     * Returns only the listed EMV tags, in input order. For each kept entry, name, address and
     * alias are joined with no separator. Tag matching ignores case. If no listed tag is present,
     * the result is an empty string.
     */
    public static String viposGetIccData(String inputString) {
        Logger.log("[WisePadController] [viposGetIccData] tlv : " + inputString);
        String str1 = "";
        List<NamedDeviceInfo> arrayList = TlvParser.parse(inputString);
        for (int i = 0; i < arrayList.size(); i++) {
            NamedDeviceInfo namedDeviceInfo = arrayList.get(i);
            // Anything not in this list is skipped, so adding a tag to the output means adding it
            // here.
            if (!namedDeviceInfo.name.equalsIgnoreCase("9F26") && !namedDeviceInfo.name.equalsIgnoreCase("9F27") && !namedDeviceInfo.name.equalsIgnoreCase("9F10") && !namedDeviceInfo.name.equalsIgnoreCase("9F37") && !namedDeviceInfo.name.equalsIgnoreCase("9F36") && !namedDeviceInfo.name.equalsIgnoreCase("95") && !namedDeviceInfo.name.equalsIgnoreCase("9A") && !namedDeviceInfo.name.equalsIgnoreCase("9C") && !namedDeviceInfo.name.equalsIgnoreCase("9F02") && !namedDeviceInfo.name.equalsIgnoreCase("5F2A") && !namedDeviceInfo.name.equalsIgnoreCase("82") && !namedDeviceInfo.name.equalsIgnoreCase("9F1A") && !namedDeviceInfo.name.equalsIgnoreCase("9F03") && !namedDeviceInfo.name.equalsIgnoreCase("9F33") && !namedDeviceInfo.name.equalsIgnoreCase("9F34") && !namedDeviceInfo.name.equalsIgnoreCase("9F35") && !namedDeviceInfo.name.equalsIgnoreCase("9F1E") && !namedDeviceInfo.name.equalsIgnoreCase("84") && !namedDeviceInfo.name.equalsIgnoreCase("9F09") && !namedDeviceInfo.name.equalsIgnoreCase("9F41") && !namedDeviceInfo.name.equalsIgnoreCase("91") && !namedDeviceInfo.name.equalsIgnoreCase("71") && !namedDeviceInfo.name.equalsIgnoreCase("72") && !namedDeviceInfo.name.equalsIgnoreCase("DF31") && !namedDeviceInfo.name.equalsIgnoreCase("9F74") && !namedDeviceInfo.name.equalsIgnoreCase("9F63")) {
                continue;
            }
            str1 = str1 + namedDeviceInfo.name + namedDeviceInfo.address + namedDeviceInfo.alias;
        }

        return str1;
    }

    /**
     * Builds a print command from the bitmap and returns whichever of two encodings is shorter.
     * Bitmaps wider than 384 pixels are rejected with null. A pixel counts as dark when its alpha
     * is at least 50 and the average of its red, green and blue is below the threshold.
     */
    public static byte[] getImageCommand(Bitmap paramBitmap, int str) {
        if (paramBitmap.getWidth() > 384) {
            return null;
        }
        int i = 0;
        ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
        byte[] arrayOfByte1 = new byte[paramBitmap.getWidth() * paramBitmap.getHeight()];
        // First encoding: run lengths of dark and light pixels per row
        for (int j = 0; j < paramBitmap.getHeight(); j++) {
            int k = 0;
            byte arrayOfByte[] = HexUtil.hexToBytes("1B2A43");
            localByteArrayOutputStream.write(arrayOfByte, 0, arrayOfByte.length);
            // Width goes little-endian: 300 is written as 0x2C, 0x01.
            localByteArrayOutputStream.write((byte) paramBitmap.getWidth());
            localByteArrayOutputStream.write((byte) (paramBitmap.getWidth() >> 8));
            for (int m = 0; m < paramBitmap.getWidth(); m++) {
                int n = paramBitmap.getPixel(m, j);
                if (n >>> 24 >= 50) {
                    int i2 = ((n >> 16 & 0xff) + (n >> 8 & 0xff) + (n & 0xff)) / 3;
                    if (i2 < str) {
                        arrayOfByte1[(m + j * paramBitmap.getWidth())] = 1;
                        if (k == 1) {
                            i++;
                            // One byte holds at most 255. A longer run is split by writing 255 and
                            // then a zero-length run of the other colour, so the alternation stays
                            // in step. For example, a run of 300 becomes 255, 0, 45.
                            if (i > 255) {
                                localByteArrayOutputStream.write(255);
                                localByteArrayOutputStream.write(0);
                                i -= 255;
                            }
                        } else {
                            k = 1;
                            localByteArrayOutputStream.write((byte) i);
                            i = 0;
                            i++;
                        }
                        continue;
                    }
                }
                arrayOfByte1[(m + j * paramBitmap.getWidth())] = 0;
                if (k == 0) {
                    i++;
                    if (i > 255) {
                        localByteArrayOutputStream.write(255);
                        localByteArrayOutputStream.write(0);
                        i -= 255;
                    }
                } else {
                    k = 0;
                    localByteArrayOutputStream.write((byte) i);
                    i = 0;
                    i++;
                }
            }
            // Flushes the final run of the row. Each row ends with a line feed (10).
            if (i > 0) {
                localByteArrayOutputStream.write((byte) i);
                i = 0;
            }
            localByteArrayOutputStream.write(10);
        }
        byte[] arrayOfByte2 = localByteArrayOutputStream.toByteArray();
        // Second encoding: pixels packed eight rows to a byte
        byte[] arrayOfByte3 = new byte[paramBitmap.getWidth() * (int) Math.ceil(paramBitmap.getHeight() / 8.0D)];
        for (i = 0; i < paramBitmap.getWidth(); i++) {
            for (int k = 0; k < (int) Math.ceil(paramBitmap.getHeight() / 8.0D); k++) {
                for (int m = 0; m < 8; m++) {
                    // Guards the last, partial band from reading rows past the bitmap height.
                    if (k * 8 + m < paramBitmap.getHeight()) {
                        arrayOfByte3[(i + k * paramBitmap.getWidth())] = ((byte) (arrayOfByte3[(i + k * paramBitmap.getWidth())] | arrayOfByte1[(i + (k * 8 + m) * paramBitmap.getWidth())] << 7 - m));
                    }
                }
            }
        }
        localByteArrayOutputStream.reset();
        for (i = 0; i < arrayOfByte3.length / paramBitmap.getWidth(); i++) {
            byte localObject[] = HexUtil.hexToBytes("1B2A00");
            localByteArrayOutputStream.write(localObject, 0, localObject.length);
            localByteArrayOutputStream.write((byte) paramBitmap.getWidth());
            localByteArrayOutputStream.write((byte) (paramBitmap.getWidth() >> 8));
            byte localObject2[] = new byte[paramBitmap.getWidth()];
            System.arraycopy(arrayOfByte3, i * paramBitmap.getWidth(), localObject2, 0, localObject2.length);
            localByteArrayOutputStream.write(localObject2, 0, localObject2.length);
            localByteArrayOutputStream.write(10);
        }
        byte[] arrayOfByte4 = localByteArrayOutputStream.toByteArray();

        // Return whichever encoding is shorter
        if (arrayOfByte2.length < arrayOfByte4.length) {
            return arrayOfByte2;
        }
        return arrayOfByte4;
    }

    /**
     * Needs barcodeDataString (non-empty), barcodeHeight (an integer string) and barcodeType ("39"
     * or "128"). Returns null on any missing field, an unknown type, an unsupported character, or
     * a symbol longer than 384 modules.
     */
    public static byte[] getBarcodeCommand(Hashtable paramHashtable) {

        String readableAddress = (String) paramHashtable.get("barcodeDataString");
        String scanTimeout = (String) paramHashtable.get("barcodeHeight");
        String scanTimeout2 = (String) paramHashtable.get("barcodeType");
        if ((readableAddress == null) || (scanTimeout == null) || (scanTimeout2 == null) || (readableAddress.equals(""))) {
            return null;
        }

        int num;
        try {
            num = Integer.parseInt(scanTimeout);
        } catch (Exception localException) {
            return null;
        }
        String localObject1;
        int i;
        if (scanTimeout2.equals("39")) {
            // Start pattern. Every encoded character is followed by a single narrow gap "0" before
            // the stop pattern.
            localObject1 = "1001011011010";
            for (i = 0; i < readableAddress.length(); i++) {
                char localInteger = readableAddress.charAt(i);
                if (BarcodeTables.code39Indices.containsKey(localInteger)) {
                    int j = ((Integer) BarcodeTables.code39Indices.get(localInteger)).intValue();
                    String str2 = BarcodeTables.code39Patterns[j];
                    localObject1 = localObject1 + str2 + "0";
                } else {
                    return null;
                }
            }
            localObject1 = localObject1 + "100101101101";
            // The limit is counted in modules, one character per module, so it bounds the printed
            // width.
            if (((String) localObject1).length() > 384) {
                return null;
            }
            return TlvUtil.barcodeToCommand((String) localObject1, num);
        }
        if (scanTimeout2.equals("128")) {
            localObject1 = "11010010000";
            // Code 128 checksum starts with the start code value
            i = 104;
            for (int k = 0; k < readableAddress.length(); k++) {
                char j = readableAddress.charAt(k);
                if (BarcodeTables.code128Indices.containsKey(j)) {
                    int i1 = ((Integer) BarcodeTables.code128Indices.get(j)).intValue();
                    String str1 = BarcodeTables.code128Patterns[i1];
                    localObject1 = (String) localObject1 + str1;
                    i += (k + 1) * i1;
                } else {
                    return null;
                }
            }
            int m = i % 103;
            String str2 = (String) localObject1 + BarcodeTables.code128Patterns[m] + "1100011101011";

            if (str2.length() > 384)
                return null;
            return TlvUtil.barcodeToCommand(str2, num);
        }
        return null;
    }

    /**
     * Encodes each UTF-16 code unit big-endian behind a four-byte header: 28, 85, then the payload
     * byte length little-endian. "Hi" gives a length of 4. Null yields an empty array with no
     * header. Payloads over 65535 bytes wrap in the length field.
     */
    public static byte[] getUnicodeCommand(String paramString) {

        if (paramString == null) {
            return new byte[0];
        }

        byte localObject1[] = new byte[paramString.length() << 1];
        for (int i = 0; i < paramString.length(); i++) {
            char localCharacter = paramString.charAt(i);
            localObject1[(i << 1)] = ((byte) (localCharacter >> '\b'));
            localObject1[((i << 1) + 1)] = ((byte) localCharacter);
        }
        byte localObject2[] = new byte[localObject1.length + 4];
        localObject2[0] = 28;
        localObject2[1] = 85;
        localObject2[2] = ((byte) localObject1.length);
        localObject2[3] = ((byte) (localObject1.length >> 8));
        System.arraycopy(localObject1, 0, localObject2, 4, localObject1.length);
        return localObject2;
    }

    /**
     * Works only from NONE. If setup throws, the mode stays NONE and FAIL_TO_START_AUDIO is
     * reported. Calling it again while already in AUDIO does nothing.
     */
    public void startAudio() {
        Logger.log("[WisePadController] [startAudio]");
        if (connectionMode == ConnectionMode.NONE) {
            try {
                audioChannel = new CipherTransform(this);
                audioManager = new AudioCapture(this);

                AudioManager systemService = (AudioManager) context.getSystemService("audio");
                // Saves the stream 3 volume so stopAudio can put it back.
                this.retryCount = systemService.getStreamVolume(3);

                IntentFilter filter = new IntentFilter("android.intent.action.HEADSET_PLUG");
                audioState = new AudioDeviceManager(this, this, (byte) 0);
                context.registerReceiver(audioState, filter);

                audioManager.start();

                // The mode is set only after capture has started, so a failure partway through
                // leaves the mode unchanged.
                connectionMode = ConnectionMode.AUDIO;
            } catch (Exception localException) {
                onError(Error.FAIL_TO_START_AUDIO, "");
            }
            return;
        }
        if (connectionMode == ConnectionMode.AUDIO) {
            return;
        } else if (connectionMode == ConnectionMode.BLUETOOTH_2) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            return;
        } else if (connectionMode == ConnectionMode.BLUETOOTH_4) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            return;
        } else if (connectionMode == ConnectionMode.SERIAL) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            return;
        } else if (connectionMode == ConnectionMode.USB) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
        }
        return;
    }

    public void stopAudio() {
        Logger.log("[WisePadController] [stopAudio]");
        if (connectionMode == ConnectionMode.AUDIO) {

            // Callers in NONE get COMM_LINK_UNINITIALIZED rather than a silent return.
            audioChannel.stop();
            audioManager.stop();
            try {
                // Unregistering may throw if the receiver is not registered. The exception is
                // ignored so that volume restore and the mode reset still run.
                context.unregisterReceiver(audioState);
            } catch (Exception ex) {
            }

            AudioManager systemService = (AudioManager) context.getSystemService("audio");
            systemService.setStreamVolume(3, this.retryCount, 0);

            connectionMode = ConnectionMode.NONE;
            return;
        } else if (connectionMode == ConnectionMode.BLUETOOTH_2) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            return;
        } else if (connectionMode == ConnectionMode.BLUETOOTH_4) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            return;
        } else if (connectionMode == ConnectionMode.SERIAL) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            return;
        } else if (connectionMode == ConnectionMode.USB) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            return;
        } else if (connectionMode == ConnectionMode.NONE) {
            onError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }
    }

    public static void setUsbVendorAndProductId(int inputVendorId, int inputProductId) {
        Logger.log("[WisePadController] [setUsbVendorAndProductId] inputVendorId : " + inputVendorId + ", inputProductId : " + inputProductId);
        BBDeviceController.setVolumeLevels(inputVendorId, inputProductId);
    }

    /**
     * A classic scan always runs. A Bluetooth LE scan is added only on API 18 and above, when the
     * device reports the LE feature. Coarse location permission is required for either.
     */
    public void startScan(String[] deviceNamePrefix, int scanTimeout) {

        Logger.log("[WisePadController] [startScan] deviceNamePrefix : " + deviceNamePrefix + ", scanTimeout : " + scanTimeout);
        if (connectionMode == ConnectionMode.NONE) {
            if (!hasCoarseLocationPermission()) {
                onError(Error.BLUETOOTH_PERMISSION_DENIED, "");
            } else {
                // A negative timeout is clamped to 0.
                if (scanTimeout < 0) {
                    scanTimeout = 0;
                }

                bluetoothManager.startBtv2Scan(deviceNamePrefix, scanTimeout);

                if (Build.VERSION.SDK_INT >= 18) {
                    if (!this.context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
                        return;
                    }
                    bluetoothManager.startBtv4Scan(deviceNamePrefix, scanTimeout);
                } else {
                    return;
                }
            }
            return;
        } else if (connectionMode == ConnectionMode.AUDIO) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            return;
        } else if (connectionMode == ConnectionMode.BLUETOOTH_2) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            return;
        } else if (connectionMode == ConnectionMode.BLUETOOTH_4) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            return;
        } else if (connectionMode == ConnectionMode.SERIAL) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            return;
        } else if (connectionMode == ConnectionMode.USB) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
        }
    }

    /**
     * Stop notifications are posted to the main looper, so listeners run on the UI thread after
     * this method returns.
     */
    public void stopScan() {
        Logger.log("[WisePadController] [stopScan]");
        if (connectionMode == ConnectionMode.NONE) {
            bluetoothManager.stopBtv2Scan();
            Logger.log("[WisePadController] [onBTv2ScanStopped]");
            mainHandler.post(new ScanStoppedNotifier(this));

            if (Build.VERSION.SDK_INT < 18 || !this.context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
                return;
            }
            bluetoothManager.stopBtv4Scan();
            Logger.log("[WisePadController] [onBTv4ScanStopped]");
            mainHandler.post(new NoOpTask3(this));
            return;
        } else if (connectionMode == ConnectionMode.AUDIO) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            return;
        } else if (connectionMode == ConnectionMode.BLUETOOTH_2) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            return;
        } else if (connectionMode == ConnectionMode.BLUETOOTH_4) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            return;
        } else if (connectionMode == ConnectionMode.SERIAL) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            return;
        } else if (connectionMode == ConnectionMode.USB) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
        }
    }

    /**
     * Scans are stopped before connecting. Type 1 and type 3 devices, any other type, and any
     * device on systems without LE all go over classic Bluetooth. A type 2 device uses its classic
     * counterpart when findBtv2Device returns one, and LE otherwise.
     */
    public void connect(final BluetoothDevice connectionType) {
        Logger.log("[WisePadController] [connect] bluetoothDevice : " + connectionType);

        if (connectionMode == ConnectionMode.NONE) {

            if (!hasCoarseLocationPermission()) {
                onError(Error.BLUETOOTH_PERMISSION_DENIED, "");
            } else {
                bluetoothManager.stopBtv2Scan();

                if (Build.VERSION.SDK_INT >= 18 && this.context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
                    bluetoothManager.stopBtv4Scan();
                }
                if ((Build.VERSION.SDK_INT < 18) || (!this.context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le"))) {
                    connectBtv2(connectionType);
                    return;
                } else if (connectionType.getType() == 1) {
                    connectBtv2(connectionType);
                    return;
                } else if (connectionType.getType() == 2) {
                    BluetoothDevice localBluetoothDevice = bluetoothManager.findBtv2Device(connectionType);
                    if (localBluetoothDevice != null) {
                        connectBtv2(localBluetoothDevice);
                    } else {
                        BluetoothDevice bluetoothDevice = connectionType;
                        if (connectionMode == ConnectionMode.NONE) {
                            if (Build.VERSION.SDK_INT >= 18) {
                                if (!context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
                                    return;
                                }
                                // The mode is set before connectBtv4 is called, so a second
                                // connect during the attempt is rejected as BTV4_ALREADY_STARTED
                                // by the branch below.
                                connectionMode = ConnectionMode.BLUETOOTH_4;

                                bluetoothManager.stopBtv4Scan();
                                bluetoothManager.connectBtv4(bluetoothDevice);
                            } else {
                                return;
                            }
                        } else {
                            if (connectionMode == ConnectionMode.AUDIO) {
                                onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
                                return;
                            } else if (connectionMode == ConnectionMode.BLUETOOTH_2) {
                                onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
                                return;
                            } else if (connectionMode == ConnectionMode.BLUETOOTH_4) {
                                onError(Error.BTV4_ALREADY_STARTED, "");
                                return;
                            } else if (connectionMode == ConnectionMode.SERIAL) {
                                onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
                                return;
                            } else if (connectionMode == ConnectionMode.USB) {
                                onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
                            }
                            return;
                        }
                    }
                } else {
                    if (connectionType.getType() == 3) {
                        connectBtv2(connectionType);
                        return;
                    }
                    connectBtv2(connectionType);
                    return;
                }
            }
        } else {
            if (connectionMode == ConnectionMode.AUDIO) {
                onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
                return;
            } else if (connectionMode == ConnectionMode.BLUETOOTH_2) {
                onError(Error.BTV2_ALREADY_STARTED, "");
                return;
            } else if (connectionMode == ConnectionMode.BLUETOOTH_4) {
                onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
                return;
            } else if (connectionMode == ConnectionMode.SERIAL) {
                onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
                return;
            } else if (connectionMode == ConnectionMode.USB) {
                onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            }
        }
    }


}
