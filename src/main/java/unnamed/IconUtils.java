/*
 * Reads the type straight from the platform Icon; anything else passed in fails the cast.
 */
package unnamed;

import android.graphics.drawable.Icon;

public final class IconUtils {
    /**
     * The type of the android Icon that an IconCompat of unknown type wraps.
     */
    public static int getType(Object icon) {
        return ((Icon) icon).getType();
    }
}
