/*
 * Binds one channel name to a handler through the messenger and always uses the shared JSON codec.
 */
package unnamed;

/**
 * A named channel whose method calls reach one MethodCallHandler.
 */
public final class MethodChannel {
    public final BinaryMessenger messenger;
    public final String name;
    public final JsonMethodCodec codec = JsonMethodCodec.INSTANCE;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /**
     * Returns the registration made for the handler, or null when a null handler unregisters.
     */
    public PluginRegistration setMethodCallHandler(MethodCallHandler handler) {
        // The messenger keeps one handler per name, so a later call for the same name replaces
        // this registration.
        PluginRegistration registration = handler == null ? null : new PluginRegistration(this, handler);
        messenger.setMessageHandler(name, registration);
        return registration;
    }
}
