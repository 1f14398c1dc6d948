/*
 * Holds the suspended state of the registrar's clear call so it can resume later: each resume
 * stores the incoming result, sets the sign bit of state, and calls clear again, passing null
 * arguments and itself as the continuation.
 */
package unnamed;

import io.flutter.plugins.sharedpreferences.SharedPreferencesAsyncApiRegistrar;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ClearContinuation extends ContinuationImpl {
   public Object result;
   public int state;
   public final SharedPreferencesAsyncApiRegistrar registrar;

   public ClearContinuation(SharedPreferencesAsyncApiRegistrar registrar, Continuation continuation) {
      super(continuation);
      this.registrar = registrar;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // Setting the top bit follows the Kotlin coroutine convention of marking the state as a
      // resumption rather than a first call.
      this.state |= Integer.MIN_VALUE;
      return this.registrar.clear(null, null, this);
   }
}
