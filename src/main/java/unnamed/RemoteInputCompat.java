package unnamed;

/**
 * A remote input of a notification action. The app's actions take none.
 */
public final class RemoteInputCompat {
}
