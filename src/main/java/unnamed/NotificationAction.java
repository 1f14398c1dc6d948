/*
 * Holds one notification action: icon, title, intent, extras, remote inputs and flags. The
 * constructor caches a resource id when the icon is resource-typed, caps the title length through
 * NotificationBuilder, and uses an empty Bundle when extras is null.
 */
package unnamed;

import android.app.PendingIntent;
import android.os.Bundle;

import androidx.core.graphics.drawable.IconCompat;

public final class NotificationAction {

   /**
    * Stays 0 unless the icon resolves to type 2, the resource-icon type of IconCompat.
    */
   public int iconResId;

   public IconCompat icon;
   public final CharSequence title;
   public final PendingIntent actionIntent;
   public final Bundle extras;
   public final RemoteInputCompat[] remoteInputs;
   public final boolean showsUserInterface;
   /**
    * The initializer is always overwritten by the constructor argument.
    */
   public boolean allowGeneratedReplies = true;
   public final boolean isContextual;

   public NotificationAction(IconCompat icon, CharSequence title, PendingIntent actionIntent, Bundle extras, RemoteInputCompat[] remoteInputs, boolean showsUserInterface, boolean allowGeneratedReplies, boolean isContextual) {
      this.icon = icon;
      if(icon != null) {

         int type = icon.mType;
         // An mType of -1 means the type is read from mObj1 through IconUtils instead.
         if((type == -1?IconUtils.getType(icon.mObj1):type) == 2) {
            this.iconResId = icon.getResId();
         }
      }

      this.title = NotificationBuilder.limitCharSequenceLength(title);
      this.actionIntent = actionIntent;
      Bundle bundle = extras;
      if(extras == null) {
         bundle = new Bundle();
      }

      this.extras = bundle;
      this.remoteInputs = remoteInputs;
      this.showsUserInterface = showsUserInterface;
      this.allowGeneratedReplies = allowGeneratedReplies;
      this.isContextual = isContextual;
   }



}
