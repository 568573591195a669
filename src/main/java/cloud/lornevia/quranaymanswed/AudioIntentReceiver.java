/*
 * Receives broadcasts but does nothing with any of them, since onReceive is empty.
 */
package cloud.lornevia.quranaymanswed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
