/*
 * Converts between method-call bytes and Java values with org.json. Incoming bytes are parsed into
 * a MethodCall whose arguments are plain Maps, Lists and scalars. Replies are wrapped into one-,
 * or three-element JSON arrays and encoded back to bytes. There is one shared instance and no
 * per-call state.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Method calls and replies as UTF-8 JSON: a call is {"method": name, "args": arguments}, a success
 * is [value] and an error is [code, message, details]. Objects and arrays arrive as Maps and Lists.
 */
public final class JsonMethodCodec {
    public static final JsonMethodCodec INSTANCE = new JsonMethodCodec();

    public byte[] encodeSuccessEnvelope(Object result) {
        // JSONObject.wrap turns maps and collections into JSON objects and arrays, and null into
        // JSONObject.NULL. A null result is therefore sent as [null].
        return encode(new JSONArray().put(JSONObject.wrap(result)));
    }

    public byte[] encodeErrorEnvelope(String errorCode, String errorMessage, Object errorDetails) {
        // The message and details are wrapped so that null and collections serialize like a
        // success value. The code is put as it is.
        return encode(new JSONArray().put(errorCode).put(JSONObject.wrap(errorMessage)).put(JSONObject.wrap(errorDetails)));
    }

    public MethodCall decodeMethodCall(byte[] message) {
        try {
            JSONObject call = new JSONObject(new String(message, StandardCharsets.UTF_8));
            // A missing "method" makes getString throw. A missing "args" becomes null through opt
            // and fromJson. For example {"method":"x","args":{"a":[1,null]}} gives method x with
            // arguments {a=[1, null]}.
            return new MethodCall(call.getString("method"), fromJson(call.opt("args")));
        } catch (JSONException e) {
            // Parse errors are rethrown unchecked, so callers need no JSONException handling.
            throw new IllegalArgumentException("Invalid method call: " + e.getMessage(), e);
        }
    }

    private static byte[] encode(JSONArray envelope) {
        return envelope.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Recurses through nested objects and arrays, so every level comes out as a HashMap or an
     * ArrayList.
     */
    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        // Strings, numbers and booleans pass through unchanged. JSON null becomes Java null, so
        // MethodCall.argument returns null for it.
        return value == JSONObject.NULL ? null : value;
    }
}
