package com.bbpos.wisepad;

/**
 * Ids handed to notifyListener by the receiver and the initialization timeout.
 */
public enum BluetoothManager$NotifyID {
    NotifyOnBTv2Disconnected,
    NotifyOnError
}
