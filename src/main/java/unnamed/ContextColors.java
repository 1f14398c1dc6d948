package unnamed;

/**
 * Reading loaded makes sure this class is initialised.
 */
public final class ContextColors {
    public static int loaded;
}
