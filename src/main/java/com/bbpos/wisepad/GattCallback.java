/*
 * Handles GATT events for a Bluetooth LE reader link and turns incoming notification bytes into
 * frames for the manager. Setup runs in order. A connect in mode 4 moves to mode 5 and discovers
 * services. onServicesDiscovered enables notifications by writing the client config descriptor.
 * onDescriptorWrite then starts the worker and writer threads and sends the initialization frame.
 * Notified bytes build up in a buffer across calls and are cut into frames by a length prefix, by
 * 0xAA ... 0xBB markers, or from raw packets with a length and CRC, which are re-wrapped in the
 * marker form. Write completions and disconnects wake threads waiting on the manager's locks.
 */
package com.bbpos.wisepad;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.io.ByteArrayOutputStream;

final class GattCallback extends BluetoothGattCallback {
    BluetoothManager manager;
    private final BluetoothDevice device;
    /**
     * Bytes received but not yet part of a complete frame; it is replaced or reset each time a
     * frame is taken out.
     */
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    GattCallback(BluetoothManager manager, BluetoothDevice device) {
        this.manager = manager;
        this.device = device;
    }

    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        BluetoothManager.log(this.manager, "[connectBTv4] [BluetoothGattCallback] [onCharacteristicChanged] Thread.currentThread().getId() : " + Thread.currentThread().getId());

        try {
            byte[] value = characteristic.getValue();
            // In bridge mode the raw bytes go to the bridge stream and nothing is buffered or
            // parsed.
            if (WisePadController.bridgeEnabled) {
                this.manager.bridgeStream.write(value, 0, value.length);
                return;
            }

            this.buffer.write(value, 0, value.length);
            byte[] byteArray = this.buffer.toByteArray();
            BluetoothManager.log(this.manager, "[BluetiithManager] [connectBTv4] [onCharacteristicChanged] inraw: " + HexUtil.toHexString(value));
            if (this.manager.lengthPrefixedMode) {
                if (byteArray.length > 1) {
                    // Byte 1 holds the payload length, frames carry three more bytes
                    for (; byteArray.length > 1 && (byteArray[1] & 255) + 3 <= byteArray.length; byteArray = this.buffer.toByteArray()) {
                        // With 6 buffered bytes whose byte 1 is 2, a 5-byte frame is handed on and
                        // the sixth byte is written back to the new buffer; the loop then stops,
                        // since one byte is too few to hold a length.
                        byte[] frame = new byte[(byteArray[1] & 255) + 3];
                        System.arraycopy(byteArray, 0, frame, 0, frame.length);
                        this.manager.onFrameReceived(frame);
                        this.buffer = new ByteArrayOutputStream();
                        // When the frame used the whole buffer, the new buffer stays empty.
                        if (byteArray.length == frame.length) {
                            break;
                        }

                        this.buffer.write(byteArray, frame.length, byteArray.length - frame.length);
                    }

                    return;
                }
            } else {
                // Each pass needs at least 7 buffered bytes; with fewer, the bytes stay buffered
                // for the next notification. Two leading zero bytes select a raw length-and-CRC
                // packet, and anything else selects the 0xAA ... 0xBB framing.
                while (byteArray != null) {
                    if (byteArray.length < 7) {
                        return;
                    }

                    int index;
                    if (byteArray[0] != 0 || byteArray[1] != 0) {
                        // Frames start with 0xAA and end with an unescaped 0xBB; 0xCC escapes
                        for (index = 0; index < byteArray.length && byteArray[index] != -86; ++index) {
                        }

                        // Bytes before the first 0xAA are dropped, and with no 0xAA at all the
                        // buffer ends up empty.
                        if (index > 0) {
                            this.buffer.reset();
                            this.buffer.write(byteArray, index, byteArray.length - index);
                            byteArray = this.buffer.toByteArray();
                        }

                        boolean found;
                        frameSearch:
                        {
                            found = false;

                            for (index = 1; index < byteArray.length; ++index) {
                                if (byteArray[index] == -69) {
                                    int escapeCount = 0;

                                    // An 0xBB ends the frame only after an even number of 0xCC
                                    // bytes. In CC BB it is escaped; in CC CC BB the first CC
                                    // escapes the second and the 0xBB ends the frame.
                                    for (int previous = index - 1; previous >= 0 && byteArray[previous] == -52; --previous) {
                                        ++escapeCount;
                                    }

                                    if (escapeCount % 2 == 0) {
                                        found = true;
                                        byte[] frame = new byte[index + 1];
                                        System.arraycopy(byteArray, 0, frame, 0, frame.length);
                                        this.manager.onFrameReceived(frame);
                                        this.buffer = new ByteArrayOutputStream();
                                        if (byteArray.length == frame.length) {
                                            byteArray = null;
                                            break frameSearch;
                                        }

                                        // Bytes after the frame stay buffered, and the outer loop
                                        // parses them if at least 7 remain.
                                        this.buffer.write(byteArray, frame.length, byteArray.length - frame.length);
                                        byteArray = this.buffer.toByteArray();
                                        break frameSearch;
                                    }
                                }
                            }
                        }

                        // Without an unescaped end byte, the partial frame stays buffered until
                        // more bytes arrive.
                        if (!found) {
                            break;
                        }
                    } else {
                        // Bytes 2 and 3 hold a big-endian data length, and the packet is 4 header
                        // bytes, the data and one CRC byte; so length 3 needs 8 bytes, with the
                        // CRC of bytes 0 to 6 in byte 7.
                        index = (byteArray[2] & 255) << 8 | byteArray[3] & 255;
                        if (byteArray.length < index + 5) {
                            return;
                        }

                        byte[] packet = new byte[index + 4];
                        System.arraycopy(byteArray, 0, packet, 0, packet.length);
                        // The packet leaves the buffer whether its CRC matches or not; a packet
                        // with a CRC mismatch is dropped.
                        this.buffer.reset();
                        if (packet.length + 1 < byteArray.length) {
                            this.buffer.write(byteArray, packet.length + 1, byteArray.length - packet.length - 1);
                        }
                        if (CrcUtil.calculate(packet) == byteArray[packet.length]) {
                            // The CRC-checked packet is copied again with its CRC byte included
                            // before it is wrapped.
                            packet = new byte[index + 5];
                            System.arraycopy(byteArray, 0, packet, 0, packet.length);
                            // Wrap the packet in 0xAA ... 0xBB and escape special bytes with 0xCC
                            ByteArrayOutputStream escaped = new ByteArrayOutputStream();
                            escaped.write(170);

                            for (int k = 0; k < packet.length; ++k) {
                                if (packet[k] == -86 || packet[k] == -69 || packet[k] == -52) {
                                    escaped.write(204);
                                }

                                escaped.write(packet[k]);
                            }

                            escaped.write(187);
                            this.manager.onFrameReceived(escaped.toByteArray());
                        }

                        // Only one raw packet is taken per notification, and bytes after it wait
                        // in the buffer for the next one.
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception while parsing starts one reconnect on a new thread. Clearing
            // gattConnected first stops a further exception from starting another until a
            // connection sets it again.
            if (this.manager.gattConnected) {
                this.manager.gattConnected = false;
                (new Thread(new GattReconnectTask(this))).start();
            }
        }
    }

    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

    }

    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        BluetoothManager.log(this.manager, "[connectBTv4] [BluetoothGattCallback] [onCharacteristicWrite] status : " + status + ", Thread.currentThread().getId() : " + Thread.currentThread().getId());
        // Clears the writing flag and wakes every thread waiting on writeLock, so code waiting for
        // a write to complete can continue.
        this.manager.writing = false;
        synchronized (BluetoothManager.writeLock) {
            BluetoothManager.writeLock.notifyAll();
        }
    }

    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // A connection is accepted only while the manager is in state 4 and the status is GATT_SUCCESS.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            if (this.manager.mode == 4) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    this.manager.gattConnected = true;
                    // Success moves the manager to mode 5 and asks for the services;
                    // onServicesDiscovered continues the setup.
                    BluetoothManager.setMode(this.manager, 5);
                    BluetoothManager.connectedDevice = this.device;
                    gatt.discoverServices();
                } else {
                    // A failed connect closes the gatt, clears the connection mode, sets mode 0
                    // and reports FAIL_TO_START_BTV4.
                    if (this.manager.bluetoothGatt != null) {
                        this.manager.bluetoothGatt.disconnect();
                        this.manager.bluetoothGatt.close();
                        this.manager.bluetoothGatt = null;
                    }

                    WisePadController.setConnectionMode(WisePadController.ConnectionMode.NONE);
                    BluetoothManager.setMode(this.manager, 0);
                    this.manager.controller.onError(WisePadController.Error.FAIL_TO_START_BTV4, "");
                }
            } else {
                // A connect that arrives in any mode other than 4 is torn down without an error.
                if (this.manager.bluetoothGatt != null) {
                    this.manager.bluetoothGatt.disconnect();
                    this.manager.bluetoothGatt.close();
                    this.manager.bluetoothGatt = null;
                }

                BluetoothManager.setMode(this.manager, 0);
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // The bridge hears of the loss only when the manager was not already in mode 0.
            if (WisePadController.bridgeEnabled && this.manager.mode != 0) {
                WisePadController.bridge.notifyDisconnected();
            }

            if (this.manager.bluetoothGatt != null) {
                this.manager.bluetoothGatt.disconnect();
                this.manager.bluetoothGatt.close();
                this.manager.bluetoothGatt = null;
            }

            this.manager.gattConnected = false;
            // Threads blocked on writeLock and connectionLock are woken so they stop waiting on a
            // link that is gone.
            synchronized (BluetoothManager.writeLock) {
                BluetoothManager.writeLock.notify();
            }

            synchronized (this.manager.connectionLock) {
                this.manager.connectionLock.notify();
            }

            this.manager.gattWriterThread = null;
            BluetoothManager.setMode(this.manager, 0);
            this.manager.controller.onBTv4Disconnected();
        }

    }

    public final void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

    }

    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Runs after the descriptor write from onServicesDiscovered, whatever its status. The
        // resend state is reset before the worker and writer threads start, and the initialization
        // frame is written straight to the gatt with initializing set.
        this.manager.resendCount = 0;
        this.manager.currentCommand = -1;
        this.manager.gattWorkerThread = new GattWorkerThread(this.manager);
        this.manager.gattWorkerThread.start();
        this.manager.gattWriterThread = new GattWriterThread(this.manager);
        this.manager.gattWriterThread.start();
        this.manager.setInitializing(true);
        this.manager.writeCharacteristic.setValue(HexUtil.hexToBytes(BluetoothManager.INITIALIZATION_FRAME));
        gatt.writeCharacteristic(this.manager.writeCharacteristic);
    }

    public final void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

    }

    public final void onReliableWriteCompleted(BluetoothGatt gatt, int status) {

    }

    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        BluetoothGattService service;
        setup:
        {
            // A missing service, notify characteristic or client config descriptor each reports
            // FAIL_TO_START_BTV4 and falls through to the teardown after the checks.
            if ((service = gatt.getService(BluetoothManager.serviceUuid)) == null) {
                WisePadController.setConnectionMode(WisePadController.ConnectionMode.NONE);
                this.manager.controller.onError(WisePadController.Error.FAIL_TO_START_BTV4, "");
            } else {
                BluetoothGattCharacteristic characteristic;
                if ((characteristic = service.getCharacteristic(BluetoothManager.notifyCharacteristicUuid)) == null) {
                    WisePadController.setConnectionMode(WisePadController.ConnectionMode.NONE);
                    this.manager.controller.onError(WisePadController.Error.FAIL_TO_START_BTV4, "");
                } else {
                    this.manager.writeCharacteristic = null;
                    if (this.manager.writeCharacteristic != null) {
                        this.manager.separateWriteCharacteristic = false;
                    } else {
                        this.manager.separateWriteCharacteristic = true;
                        this.manager.writeCharacteristic = service.getCharacteristic(BluetoothManager.writeCharacteristicUuid);
                    }

                    BluetoothGattDescriptor descriptor;
                    if ((descriptor = characteristic.getDescriptor(BluetoothManager.clientConfigUuid)) == null) {
                        WisePadController.setConnectionMode(WisePadController.ConnectionMode.NONE);
                        this.manager.controller.onError(WisePadController.Error.FAIL_TO_START_BTV4, "");
                    } else {
                        // Notifications are enabled locally and on the device. Only a descriptor
                        // write that starts breaks out of the block, skipping the teardown, and
                        // setup then continues in onDescriptorWrite.
                        gatt.setCharacteristicNotification(characteristic, true);
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        if (gatt.writeDescriptor(descriptor)) {
                            break setup;
                        }

                        WisePadController.setConnectionMode(WisePadController.ConnectionMode.NONE);
                        this.manager.controller.onError(WisePadController.Error.FAIL_TO_START_BTV4, "");
                    }
                }
            }

            if (this.manager.bluetoothGatt != null) {
                this.manager.bluetoothGatt.disconnect();
                this.manager.bluetoothGatt.close();
                this.manager.bluetoothGatt = null;
            }

            BluetoothManager.setMode(this.manager, 0);
        }

    }
}
