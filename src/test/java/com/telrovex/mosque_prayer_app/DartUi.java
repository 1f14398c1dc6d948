/*
 * Plays the Dart side of a method channel for tests. It encodes a method name and raw JSON args
 * into one UTF-8 message and sends it through the activity's messenger.
 */
package com.telrovex.mosque_prayer_app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Sends a method call through the engine stand-in as the Dart UI does; the replies list collects
 * each reply as JSON text, or "not implemented".
 */
final class DartUi {
    /**
     * Idles the main looper once after sending, so replies given at once or posted for now are
     * already in the list. Replies that come later are appended as the test moves the clock.
     */
    static List<String> call(MainActivity activity, String channel, String method, String args) {
        List<String> replies = new ArrayList<>();
        send(activity, channel, method, args, replies::add);
        shadowOf(Looper.getMainLooper()).idle();
        return replies;
    }

    /** Sends the call; the reply reaches the sink when it comes. */
    static void send(MainActivity activity, String channel, String method, String args, Consumer<String> sink) {
        // args is spliced in unquoted, so it must already be JSON text such as null or {}.
        byte[] message = ("{\"method\":\"" + method + "\",\"args\":" + args + "}").getBytes(StandardCharsets.UTF_8);
        ((FlutterEngine) activity.messenger).send(channel, message,
                reply -> sink.accept(reply == null ? "not implemented" : new String(reply, StandardCharsets.UTF_8)));
    }
}
