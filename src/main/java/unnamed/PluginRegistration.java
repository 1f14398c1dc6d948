/*
 * Links a MethodChannel to its handler for incoming messages. Each message is decoded by the
 * channel's codec and passed to the handler along with a result wrapper that holds the reply sink.
 */
package unnamed;

import android.util.Log;

/**
 * A channel's handler as registered with the messenger: it decodes each incoming message into a
 * MethodCall and hands the reply back through the channel's codec.
 */
public final class PluginRegistration {
    public final MethodChannel channel;
    public final MethodCallHandler handler;

    public PluginRegistration(MethodChannel channel, MethodCallHandler handler) {
        this.channel = channel;
        this.handler = handler;
    }

    public void onMessage(byte[] message, ResultSink reply) {
        try {
            // The wrapper keeps this registration and the sink, so the handler's answer can be
            // encoded and sent back later.
            handler.onMethodCall(channel.codec.decodeMethodCall(message), new MethodResultWrapper(0, this, reply));
        } catch (RuntimeException e) {
            Log.e("MethodChannel#" + channel.name, "Failed to handle method call", e);
            reply.reply(channel.codec.encodeErrorEnvelope("error", e.getMessage(), null));
        }
    }
}
