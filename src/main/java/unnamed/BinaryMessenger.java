package unnamed;

/**
 * Carries messages between the Dart UI and the app, one handler per channel name.
 */
public interface BinaryMessenger {
    /**
     * Registers the handler for the channel's incoming messages; null unregisters it.
     */
    void setMessageHandler(String channel, PluginRegistration handler);
}
