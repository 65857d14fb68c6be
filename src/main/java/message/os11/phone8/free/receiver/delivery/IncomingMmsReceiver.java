/*
 * Receives incoming MMS push broadcasts, but onReceive has an empty body, so nothing is done with
 * them.
 */
package message.os11.phone8.free.receiver.delivery;

import android.content.Context;
import android.content.Intent;

import com.android.mms.transaction.PushReceiver;

public class IncomingMmsReceiver extends PushReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
