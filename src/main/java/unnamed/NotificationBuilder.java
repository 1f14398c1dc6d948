/*
 * Gathers the parts of a notification in plain fields and builds a platform Notification from them
 * in one step. The fields can be set in any order; only build reads them. Flags collected in
 * notification are added onto the built result, and actions are turned into platform actions in
 * the order they were added.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.core.graphics.drawable.IconCompat;

import java.util.ArrayList;

/**
 * Collects a notification's parts field by field; build() makes the android Notification on
 * channelId. notification holds the icon, the time and the flags.
 */
public final class NotificationBuilder {
    public final Context context;
    public final String channelId;
    /**
     * Only its icon, when and flags fields are read by build.
     */
    public final Notification notification = new Notification();
    public final ArrayList<NotificationAction> actions = new ArrayList<>();
    public CharSequence contentTitle;
    public CharSequence contentText;
    public String category;
    public int priority;
    public int visibility;
    public PendingIntent contentIntent;
    public boolean showWhen = true;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
        // Defaults the shown time to the moment of construction unless something overwrites
        // notification.when.
        notification.when = System.currentTimeMillis();
    }

    /**
     * null and short texts come back unchanged.
     */
    public static CharSequence limitCharSequenceLength(CharSequence text) {
        // Longer texts are cut to 5120 characters.
        if (text != null && text.length() > 5120) {
            return text.subSequence(0, 5120);
        }
        return text;
    }

    /**
     * For example, with flags 0b10, setFlag(0b01, true) gives 0b11 and setFlag(0b10, false) gives
     * 0b01.
     */
    public void setFlag(int flag, boolean on) {
        if (on) {
            notification.flags |= flag;
        } else {
            notification.flags &= ~flag;
        }
    }

    public void addAction(int icon, CharSequence title, PendingIntent intent) {
        // An icon id of 0 means the action has no icon.
        actions.add(new NotificationAction(icon == 0 ? null : IconCompat.createWithResource(context, icon),
                title, intent, null, null, true, true, false));
    }

    public Notification build() {
        // Channels exist only from O on.
        Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, channelId)
                : new Notification.Builder(context))
                .setSmallIcon(notification.icon)
                .setWhen(notification.when)
                .setShowWhen(showWhen)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setCategory(category)
                .setPriority(priority)
                .setVisibility(visibility)
                .setContentIntent(contentIntent);
        for (NotificationAction action : actions) {
            builder.addAction(new Notification.Action.Builder(action.iconResId, action.title, action.actionIntent)
                    .addExtras(action.extras)
                    .build());
        }
        Notification built = builder.build();
        // The collected flags are added on top of the flags the platform builder set, so a flag
        // cleared with setFlag does not remove one the builder set itself.
        built.flags |= notification.flags;
        return built;
    }
}
