/*
 * Builds notifications only on the keep-alive channel id, so every builder made here shares that
 * channel.
 */
package unnamed;

import android.app.Notification;
import android.content.Context;

public final class NotificationBuilders {
    /**
     * A builder on the keep-alive channel, which KeepAliveService creates from O on.
     */
    public static Notification.Builder createBuilder(Context context) {
        return new Notification.Builder(context, "keep_alive_channel");
    }
}
