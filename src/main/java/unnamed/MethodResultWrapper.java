/*
 * Adapts a method-call result to one of two targets chosen by kind. Kind 0 encodes each reply with
 * the owner's channel codec and sends it to the ResultSink callback. Any other kind ignores
 * notImplemented and logs errors under "RestorationChannel". On success it stores the callback
 * byte array into the owner's data field.
 */
package unnamed;

import android.util.Log;

public final class MethodResultWrapper implements MethodResult {

   public final int kind;

   public final Object owner;

   public final Object callback;

   public MethodResultWrapper(int kind, Object owner, Object callback) {
      this.kind = kind;
      this.owner = owner;
      this.callback = callback;
   }

   @Override
   public final void notImplemented() {
      switch(this.kind) {
      case 0:
         ((ResultSink)this.callback).reply(null);
         return;
      default:
         return;
      }
   }

   @Override
   public final void error(String errorCode, String errorMessage, Object errorDetails) {
      switch(this.kind) {
      case 0:
         ((ResultSink)this.callback).reply(((PluginRegistration)this.owner).channel.codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails));
         return;
      default:
         Log.e("RestorationChannel", "Error " + errorCode + " while sending restoration data to framework: " + errorMessage);
      }
   }

   @Override
   public final void success(Object value) {
      int kind = this.kind;
      Object callback = this.callback;
      Object owner = this.owner;
      switch(kind) {
      case 0:
         ((ResultSink)callback).reply(((PluginRegistration)owner).channel.codec.encodeSuccessEnvelope(value));
         return;
      // The value passed to success is not used here; the byte array given to the constructor is
      // stored instead.
      default:
         ((ByteHolder)owner).data = (byte[])callback;
      }
   }
}
