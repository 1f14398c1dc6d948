/*
 * Stand-in for the Flutter shared_preferences plugin's clear (outside code, not served): it clears
 * the app's stored preferences in one SharedPreferences file, all of them or only the allowList's
 * keys, and answers Unit at once.
 */
package io.flutter.plugins.sharedpreferences;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class SharedPreferencesAsyncApiRegistrar {
    public final SharedPreferences preferences;

    public SharedPreferencesAsyncApiRegistrar(Context context, String name) {
        this.preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * options is never read here, and the file is fixed by the name given to the constructor,
     * whereas the plugin takes the store to clear from its options.
     */
    public Object clear(List<String> allowList, Object options, Continuation<? super Unit> continuation) {
        SharedPreferences.Editor editor = preferences.edit();
        if (allowList == null) {
            editor.clear();
        } else {
            for (String key : allowList) {
                editor.remove(key);
            }
        }
        editor.commit();
        return Unit.INSTANCE;
    }
}
