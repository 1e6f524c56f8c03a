/*
 * Reacts to headset plug broadcasts only while the driver is in AUDIO or NONE mode. On connect it
 * resyncs driver state, reports a plug if headsetPlugged is set, and restarts a running audio
 * controller on some models. It then applies the volume. On disconnect it reports an unplug and
 * shuts down any EMV controller, restarting audio if that controller used an audio connection. It
 * also clears initData, aborts the current command and mutes the music stream, either after a
 * delay or at once.
 */
package com.bbpos.callback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

import com.bbpos.callback.EmvSwipeController.AudioMode;
import com.bbpos.device.BBDeviceController.ConnectionMode;

final class HeadsetPlugReceiver extends BroadcastReceiver {
  /**
   * Set from the last handled broadcast; true only when both the state and microphone extras are
   * non-zero.
   */
  boolean headsetConnected = false;
  boolean plugEventSeen = false;
  private EmvSwipeDriver device;
  private EmvSwipeDriver host;

  private HeadsetPlugReceiver(EmvSwipeDriver outer, EmvSwipeDriver driver) {
    device = driver;
    host = outer;
  }

  public void onReceive(Context context, Intent intent) {
    // Other modes ignore the broadcast, so headsetConnected keeps its last value.
    if (device.getMode() != AudioMode.AUDIO && device.getMode() != AudioMode.NONE) {
      return;
    }
    if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
      plugEventSeen = true;
      int state = intent.getExtras().getInt("state");
      int hasMicrophone = intent.getExtras().getInt("microphone");
      // E.g. headphones without a microphone (state 1, microphone 0) count as disconnected.
      headsetConnected = state != 0 && hasMicrophone != 0;
      AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      if (headsetConnected) {
        EmvSwipeDriver.resyncState(host, false);
        if (EmvSwipeDriver.headsetPlugged) {
          device.onDevicePlugged();
        }
        // On these models a running audio controller is stopped, given 200 ms, and started again;
        // a failed start is ignored.
        if ((Build.MODEL.equalsIgnoreCase("DROID Pro") || Build.MODEL.equalsIgnoreCase("DROID2") || Build.MODEL.equalsIgnoreCase("DROIDX") || Build.MODEL.equalsIgnoreCase("MB612") || Build.MODEL.equalsIgnoreCase("ME525+")) && EmvSwipeDriver.audioController.isRunning()) {
          EmvSwipeDriver.audioController.stop();
          try {
            Thread.sleep(200L);
          } catch (InterruptedException ie) {
            ie.printStackTrace();
          }
          try {
            EmvSwipeDriver.audioController.start();
          } catch (Exception e) {
          }
        }
        host.applyVolume();
        return;
      }
      if (EmvSwipeDriver.headsetPlugged) {
        device.onDeviceUnplugged();
      }
      if (EmvSwipeDriver.emvMode) {
        // The connection mode is read first because the controller is nulled below. emvMode is
        // cleared before the shutdown calls.
        ConnectionMode previousConnection = EmvSwipeDriver.emvController.getConnectionMode();
        EmvSwipeDriver.emvMode = false;
        EmvSwipeDriver.emvController.stopAudioMode();
        EmvSwipeDriver.emvController.releaseConnection();
        EmvSwipeDriver.emvController = null;
        if (previousConnection == ConnectionMode.AUDIO) {
          host.resetMode();
          host.startAudio();
        }
      }
      EmvSwipeDriver.initData = null;
      host.abortCommand();
      if (ProtocolConstants.delayedVolumeReset) {
        new Thread(new DelayedVolumeResetTask(this, audioManager)).start();
      } else {
        // On this model the stream is set to its maximum instead of 0.
        if (Build.MODEL.equalsIgnoreCase("vivo S11t")) {
          audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        } else {
          audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }
      }
    }
  }

  /* synthetic */ HeadsetPlugReceiver(EmvSwipeDriver outer, EmvSwipeDriver driver, byte unused) {
    this(outer, driver);
  }

  static boolean isDeviceConnected(HeadsetPlugReceiver receiver) {
    return receiver.headsetConnected;
  }
}
