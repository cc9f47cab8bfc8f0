/*
 * Converts a name to a variant while ignoring case; unknown names throw.
 */
package cfm.constant;

import java.util.Locale;

public enum PlusVariant{
  UNKNOWN, GEM,  AAM;

  static public PlusVariant fromString(String name){
    return PlusVariant.valueOf(name.toUpperCase(Locale.ENGLISH));
  }
}
