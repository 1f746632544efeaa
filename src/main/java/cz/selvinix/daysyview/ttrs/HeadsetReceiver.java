/*
 * Turns broadcasts into headset events on the shared playback manager. A "state" extra of 1, or a
 * USB-device-attached action, counts as plugged. Anything else, including an intent with no
 * extras, is sent as unplugged.
 */
package cz.selvinix.daysyview.ttrs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Bundle;

import cz.selvinix.daysyview.d.AudioEvent;

/**
 * Detects headset connection and disconnection.
 */
public class HeadsetReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // A missing bundle, or a missing "state" key (getInt then gives 0), counts as not
        // connected.
        boolean headsetConnected = (bundle != null && bundle.getInt("state") == 1);

        DaysyPlaybackManager playbackManager = DaysyPlaybackManager.Companion.getOrCreate();

        boolean attached = UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction());
        // Any intent other than a connect or USB attach is taken as an unplug.
        if (headsetConnected || attached) {
            playbackManager.handleEvent(AudioEvent.HEADSET_PLUGGED, context);
        }
        else {
            playbackManager.handleEvent(AudioEvent.HEADSET_UNPLUGGED, context);
        }
    }
}
