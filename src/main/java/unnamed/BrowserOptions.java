/*
 * Immutable value holding one flag, showTitle. Two instances are equal only when the other object
 * is also a BrowserOptions with the same flag.
 */
package unnamed;

public final class BrowserOptions {
   public final boolean showTitle;

   public BrowserOptions(boolean showTitle) {
      this.showTitle = showTitle;
   }

   @Override
   public final boolean equals(Object obj) {
      if (obj != null && obj.getClass().equals(BrowserOptions.class)) {
         if (this == obj) {
            return true;
         } else {
            BrowserOptions other = (BrowserOptions) obj;
            return this.showTitle == other.showTitle;
         }
      } else {
         return false;
      }
   }

   @Override
   public final int hashCode() {
      // The class hash is mixed in, so equal instances hash alike while the result differs from
      // the plain Boolean hash.
      int classHash = BrowserOptions.class.hashCode() * 31;
      return Boolean.hashCode(this.showTitle) + classHash;
   }

   @Override
   public final String toString() {
      return "BrowserOptions(showTitle=" + this.showTitle + ")";
   }
}
