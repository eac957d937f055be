/*
 * An activity with no view that forwards a USB-attach intent as an app broadcast, then closes. It
 * acts only when it was launched with the system attach action.
 */
package rd.nalib;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Parcelable;

public class UsbEventReceiverActivity extends Activity {
    /**
     * This is a custom action, separate from the system constant, so receivers must register for
     * this exact string.
     */
    public static final String ACTION_USB_DEVICE_ATTACHED = "com.example.ACTION_USB_DEVICE_ATTACHED";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public void onResume() {
        super.onResume();

        Intent intent = getIntent();
        if (intent != null && UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            // Get the attached USB device
            Parcelable parcelableExtra = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // Send device to receiver
            Intent relayIntent = new Intent(ACTION_USB_DEVICE_ATTACHED);
            // The extra keeps the system key, so receivers read the device with
            // UsbManager.EXTRA_DEVICE. The value is null if the launching intent carried no
            // device.
            relayIntent.putExtra(UsbManager.EXTRA_DEVICE, parcelableExtra);
            sendBroadcast(relayIntent);
        }
        // Runs on every resume, even for unrelated intents, so this activity never stays on
        // screen.
        finish();


    }
}
