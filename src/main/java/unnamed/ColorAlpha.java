package unnamed;

/**
 * Reading loaded makes sure this class is initialised.
 */
public final class ColorAlpha {
    public static int loaded;
}
