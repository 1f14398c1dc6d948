/*
 * Resolves theme colour attributes, and derives a disabled colour either from the attribute's
 * colour state list or by scaling its alpha by the theme's disabledAlpha.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

public abstract class ThemeColors {
    /**
     * One TypedValue per thread, reused so repeated disabled-colour lookups avoid allocating.
     */
    public static final ThreadLocal<TypedValue> typedValueCache = new ThreadLocal<TypedValue>();
    public static final int[] stateDisabled = {-android.R.attr.state_enabled};
    public static final int[] stateFocused = {android.R.attr.state_focused};
    public static final int[] statePressed = {android.R.attr.state_pressed};
    public static final int[] stateChecked = {android.R.attr.state_checked};
    public static final int[] EMPTY_STATE = new int[0];
    /**
     * One-element attribute array shared by both resolvers; each call overwrites slot 0 before
     * obtainStyledAttributes reads it.
     */
    public static final int[] tempAttrs = new int[1];

    public static int getDisabledColor(Context context, int attrResId) {
        ColorStateList colorStateList = resolveColorStateList(context, attrResId);
        // A stateful list already defines a disabled entry, so its disabled colour is used,
        // falling back to its default colour.
        if (colorStateList != null && colorStateList.isStateful()) {
            return colorStateList.getColorForState(stateDisabled, colorStateList.getDefaultColor());
        }
        TypedValue typedValue = typedValueCache.get();
        if (typedValue == null) {
            typedValue = new TypedValue();
            typedValueCache.set(typedValue);
        }
        context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, typedValue, true);
        float alpha = typedValue.getFloat();
        int color = resolveColor(context, attrResId);
        // Example: an opaque colour (alpha 255) with disabledAlpha 0.3 gives round(76.5) = 77, so
        // the RGB is kept and the alpha becomes 0x4D.
        int alphaInt = Math.round(Color.alpha(color) * alpha);
        if (alphaInt >= 0 && alphaInt <= 255) {
            return (color & 0xFFFFFF) | (alphaInt << 24);
        }
        throw new IllegalArgumentException("alpha must be between 0 and 255.");
    }

    public static int resolveColor(Context context, int attrId) {
        TypedArray ta = null;
        try {
            tempAttrs[0] = attrId;
            ta = context.obtainStyledAttributes(null, tempAttrs);
            // An unset attribute yields transparent.
            return ta.getColor(0, Color.TRANSPARENT);
        } finally {
            if (ta != null) ta.recycle();
        }
    }

    public static ColorStateList resolveColorStateList(Context context, int attrId) {
        TypedArray ta = null;
        try {
            tempAttrs[0] = attrId;
            ta = context.obtainStyledAttributes(null, tempAttrs);
            // A referenced colour resource is loaded through the context first; otherwise the
            // TypedArray's own conversion is used, which returns null when the attribute is unset.
            if (ta.hasValue(0)) {
                int resId = ta.getResourceId(0, 0);
                if (resId != 0) {
                    ColorStateList csl = context.getColorStateList(resId);
                    if (csl != null) {
                        return csl;
                    }
                }
            }
            return ta.getColorStateList(0);
        } finally {
            if (ta != null) ta.recycle();
        }
    }
}
