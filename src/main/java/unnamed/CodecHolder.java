/*
 * Builds one shared default pair when the class loads, from the string key type, the message value
 * type and the builder's default instance.
 */
package unnamed;

public abstract class CodecHolder {
   public static final CodecPair defaultEntry;

   static {
      StringCodecType keyType = CodecConstants.STRING;
      MessageCodecType valueType = CodecConstants.MESSAGE;

      CodecPair pair = new CodecPair(keyType, valueType, CodecBuilder.getDefaultInstance());
      defaultEntry = pair;
   }
}
