/*
 * Runs a Callable on whatever thread calls run, then posts a PostedResult carrying code 3, the
 * callback and the value to mHandler. If the task throws, null is posted instead.
 */
package unnamed;

import android.os.Handler;

import java.util.concurrent.Callable;

public final class TaskRunner implements Runnable {
   public Callable mTask;
   public Handler mHandler;
   public ResultCallback mResultCallback;

   @Override
   public final void run() {
      Object callResult;
      try {
         callResult = this.mTask.call();
      } catch (Exception ignored) {
         callResult = null;
      }

      this.mHandler.post(new PostedResult(3, this.mResultCallback, callResult));
   }
}
