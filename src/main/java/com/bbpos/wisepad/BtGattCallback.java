/*
 * Turns the GATT callbacks of one BluetoothManager connection into manager state changes and
 * complete frames. Notified bytes collect in a buffer and are cut either by a length byte or by
 * 0xAA/0xBB delimiters, with each whole frame passed to onFrameReceived. Connecting runs service
 * discovery, then enables notifications on the notify characteristic. When that descriptor write
 * completes, the worker and writer threads start and the initialization frame is written. Write
 * completions and disconnects notify the shared writeLock, and a disconnect also wakes
 * connectionLock, closes the GATT and reports to the controller.
 */
package com.bbpos.wisepad;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.io.ByteArrayOutputStream;

/**
 * Receives GATT events for a BluetoothManager: reassembles notified bytes into frames, releases
 * writers and tears down on disconnect.
 */
final class BtGattCallback extends BluetoothGattCallback
{
  /**
   * Holds bytes that do not yet form a whole frame; it is replaced with a fresh stream after each
   * frame, so any leftover bytes start the next one.
   */
  private ByteArrayOutputStream buffer;
  BluetoothManager manager;
  
  BtGattCallback(BluetoothManager manager)
  {
    this.buffer = new ByteArrayOutputStream();
    this.manager = manager;
  }
  
  /**
   * Runs for each notification: it appends the new value, cuts as many complete frames as the
   * buffer holds, and leaves any partial tail for a later call.
   */
  public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
  {
    try
    {
      byte[] arrayOfByte1 = characteristic.getValue();
      this.buffer.write(arrayOfByte1, 0, arrayOfByte1.length);
      arrayOfByte1 = this.buffer.toByteArray();
      if (this.manager.lengthPrefixedMode)
      {
        // the frame length is the value of byte 1 plus three
        if (arrayOfByte1.length > 1) {
          // Example: buffered 02 04 a b c d e f has byte 1 = 4, so the 7-byte frame 02 04 a b c d
          // e is emitted and f stays buffered; the loop repeats while the rest still holds a full
          // frame.
          while (arrayOfByte1.length > 1 && (arrayOfByte1[1] & 0xFF) + 3 <= arrayOfByte1.length)
          {
            byte[] arrayOfByte2 = new byte[(arrayOfByte1[1] & 0xFF) + 3];
            System.arraycopy(arrayOfByte1, 0, arrayOfByte2, 0, arrayOfByte2.length);
            this.manager.onFrameReceived(arrayOfByte2);
            this.buffer = new ByteArrayOutputStream();
            if (arrayOfByte1.length == arrayOfByte2.length) {
              return;
            }
            this.buffer.write(arrayOfByte1, arrayOfByte2.length, arrayOfByte1.length - arrayOfByte2.length);
            arrayOfByte1 = this.buffer.toByteArray();
          }
        }
        return;
      }
      while (arrayOfByte1 != null)
      {
        // Fewer than seven buffered bytes are never parsed; they wait for more notifications.
        if (arrayOfByte1.length < 7) {
          return;
        }
        // skip everything before the 0xAA start byte
        int i = 0;
        while (i < arrayOfByte1.length && arrayOfByte1[i] != -86) {
          i++;
        }
        // If no 0xAA is present, i equals the length and the buffer is emptied, which discards
        // those bytes.
        if (i > 0)
        {
          this.buffer.reset();
          this.buffer.write(arrayOfByte1, i, arrayOfByte1.length - i);
          arrayOfByte1 = this.buffer.toByteArray();
        }
        boolean found = false;
        // The search starts at index 1 because index 0 holds the start byte.
        for (int j = 1; j < arrayOfByte1.length; j++) {
          if (arrayOfByte1[j] == -69)
          {
            // 0xBB ends the frame unless preceded by an odd number of 0xCC escape bytes
            int k = 0;
            for (int m = j - 1; m >= 0 && arrayOfByte1[m] == -52; m--) {
              k++;
            }
            // Example: a CC BB ending gives k = 1, so that 0xBB counts as data; a CC CC BB ending
            // gives k = 2, so it ends the frame.
            if (k % 2 == 0)
            {
              found = true;
              byte[] arrayOfByte2 = new byte[j + 1];
              System.arraycopy(arrayOfByte1, 0, arrayOfByte2, 0, arrayOfByte2.length);
              this.manager.onFrameReceived(arrayOfByte2);
              this.buffer = new ByteArrayOutputStream();
              if (arrayOfByte1.length == arrayOfByte2.length)
              {
                arrayOfByte1 = null;
                break;
              }
              this.buffer.write(arrayOfByte1, arrayOfByte2.length, arrayOfByte1.length - arrayOfByte2.length);
              arrayOfByte1 = this.buffer.toByteArray();
              break;
            }
          }
        }
        // With no unescaped end byte, the bytes stay buffered until later notifications complete
        // the frame.
        if (!found) {
          return;
        }
      }
      return;
    }
    catch (Exception e)
    {
      // Any failure while parsing is treated as a lost link. Clearing the flag first means later
      // failures start no further reconnect thread until the flag is set again, and reconnect runs
      // off the callback thread.
      if (this.manager.gattConnected)
      {
        this.manager.gattConnected = false;
        new Thread(new Runnable()
        {
          public final void run()
          {
            BtGattCallback.this.manager.reconnect();
          }
        }).start();
      }
      return;
    }
  }
  
  public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {}
  
  public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
  {
    // After each completed write, this clears the writing flag and wakes one thread waiting on
    // writeLock, if there is one.
    this.manager.writing = false;
    synchronized (BluetoothManager.writeLock)
    {
      BluetoothManager.writeLock.notify();
    }
  }
  
  public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
  {
    if (newState == BluetoothProfile.STATE_CONNECTED)
    {
      this.manager.gattConnected = true;
      BluetoothManager.setMode(this.manager, 3);
      // The discovery result continues in onServicesDiscovered.
      gatt.discoverServices();
      return;
    }
    if (newState == BluetoothProfile.STATE_DISCONNECTED)
    {
      if (this.manager.bluetoothGatt != null)
      {
        this.manager.bluetoothGatt.disconnect();
        this.manager.bluetoothGatt.close();
        this.manager.bluetoothGatt = null;
      }
      this.manager.gattConnected = false;
      // Waking both locks keeps threads that wait on a write completion or on the connection from
      // staying blocked once the link is gone.
      synchronized (BluetoothManager.writeLock)
      {
        BluetoothManager.writeLock.notify();
      }
      synchronized (this.manager.connectionLock)
      {
        this.manager.connectionLock.notify();
      }
      this.manager.gattWriterThread = null;
      this.manager.controller.onBTv4Disconnected();
    }
  }
  
  public final void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {}
  
  public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
  {
    // Runs after the notification descriptor write: command state is reset, and fresh worker and
    // writer threads are started before the initialization frame is written.
    this.manager.resendCount = 0;
    this.manager.currentCommand = -1;
    this.manager.gattWorkerThread = new GattWorkerThread(this.manager);
    this.manager.gattWorkerThread.start();
    this.manager.gattWriterThread = new GattWriterThread(this.manager);
    this.manager.gattWriterThread.start();
    this.manager.setInitializing(true);
    BluetoothGattCharacteristic characteristic = gatt.getService(BluetoothManager.serviceUuid).getCharacteristic(BluetoothManager.writeCharacteristicUuid);
    characteristic.setValue(HexUtil.hexToBytes(BluetoothManager.INITIALIZATION_FRAME));
    gatt.writeCharacteristic(characteristic);
  }
  
  public final void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {}
  
  public final void onReliableWriteCompleted(BluetoothGatt gatt, int status) {}
  
  public final void onServicesDiscovered(BluetoothGatt gatt, int status)
  {
    // Each of the four setup steps here fails the same way: a missing service, notify
    // characteristic or client config descriptor, or a rejected descriptor write. Each sets
    // connection mode NONE, reports FAIL_TO_START_BTV4 and closes and drops the GATT.
    BluetoothGattService service = gatt.getService(BluetoothManager.serviceUuid);
    if (service == null)
    {
      WisePadController.setConnectionMode(WisePadController.ConnectionMode.NONE);
      this.manager.controller.onError(WisePadController.Error.FAIL_TO_START_BTV4, "");
      if (this.manager.bluetoothGatt != null)
      {
        this.manager.bluetoothGatt.disconnect();
        this.manager.bluetoothGatt.close();
        this.manager.bluetoothGatt = null;
      }
      return;
    }
    BluetoothGattCharacteristic characteristic = service.getCharacteristic(BluetoothManager.notifyCharacteristicUuid);
    if (characteristic == null)
    {
      WisePadController.setConnectionMode(WisePadController.ConnectionMode.NONE);
      this.manager.controller.onError(WisePadController.Error.FAIL_TO_START_BTV4, "");
      if (this.manager.bluetoothGatt != null)
      {
        this.manager.bluetoothGatt.disconnect();
        this.manager.bluetoothGatt.close();
        this.manager.bluetoothGatt = null;
      }
      return;
    }
    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BluetoothManager.clientConfigUuid);
    if (descriptor == null)
    {
      WisePadController.setConnectionMode(WisePadController.ConnectionMode.NONE);
      this.manager.controller.onError(WisePadController.Error.FAIL_TO_START_BTV4, "");
      if (this.manager.bluetoothGatt != null)
      {
        this.manager.bluetoothGatt.disconnect();
        this.manager.bluetoothGatt.close();
        this.manager.bluetoothGatt = null;
      }
      return;
    }
    // Notifications need both the local enable and the descriptor write to the device; success
    // continues in onDescriptorWrite.
    gatt.setCharacteristicNotification(characteristic, true);
    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    if (!gatt.writeDescriptor(descriptor))
    {
      WisePadController.setConnectionMode(WisePadController.ConnectionMode.NONE);
      this.manager.controller.onError(WisePadController.Error.FAIL_TO_START_BTV4, "");
      if (this.manager.bluetoothGatt != null)
      {
        this.manager.bluetoothGatt.disconnect();
        this.manager.bluetoothGatt.close();
        this.manager.bluetoothGatt = null;
      }
    }
  }
}
