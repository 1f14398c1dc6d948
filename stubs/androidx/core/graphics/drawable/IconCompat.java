/*
 * Stand-in for androidx.core's IconCompat (outside code): the released library keeps mObj1
 * package-private, which NotificationAction reads. Only the members the app uses: an icon is
 * either a drawable resource (type 2) or wraps an android Icon (type -1, read from mObj1).
 */
package androidx.core.graphics.drawable;

import android.content.Context;
import android.graphics.drawable.Icon;

public class IconCompat {
    public static final int TYPE_UNKNOWN = -1;
    public static final int TYPE_RESOURCE = 2;

    public int mType = TYPE_UNKNOWN;
    public Object mObj1;
    public int mInt1;

    public static IconCompat createWithResource(Context context, int resId) {
        IconCompat icon = new IconCompat();
        icon.mType = TYPE_RESOURCE;
        // This stub stores the package name in mObj1 and accepts any resId without checking it,
        // unlike androidx.core, which stores the resource's name there and throws
        // IllegalArgumentException when the resource cannot be found.
        icon.mObj1 = context.getPackageName();
        icon.mInt1 = resId;
        return icon;
    }

    public int getResId() {
        if (mType == TYPE_UNKNOWN) {
            return ((Icon) mObj1).getResId();
        }
        if (mType != TYPE_RESOURCE) {
            throw new IllegalStateException("not a resource icon: type " + mType);
        }
        return mInt1;
    }
}
