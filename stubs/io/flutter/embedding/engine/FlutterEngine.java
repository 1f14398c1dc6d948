/*
 * Stand-in for the Flutter engine (outside code: the Dart UI's side of the channels). It keeps each
 * channel's registration, as the engine's messenger does, and lets a caller send a message to a
 * channel and get the reply, as the Dart UI would. A channel with no registration replies null.
 */
package io.flutter.embedding.engine;

import java.util.HashMap;
import java.util.Map;

import unnamed.BinaryMessenger;
import unnamed.PluginRegistration;
import unnamed.ResultSink;

/**
 * Unlike Flutter's FlutterEngine, which exposes its messenger through getDartExecutor() rather
 * than implementing one, this stub is itself the messenger and keeps its handlers in a public map.
 */
public final class FlutterEngine implements BinaryMessenger {
    public final Map<String, PluginRegistration> handlers = new HashMap<>();

    @Override
    public void setMessageHandler(String channel, PluginRegistration handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    public void send(String channel, byte[] message, ResultSink reply) {
        PluginRegistration handler = handlers.get(channel);
        if (handler == null) {
            reply.reply(null);
        } else {
            handler.onMessage(message, reply);
        }
    }
}
