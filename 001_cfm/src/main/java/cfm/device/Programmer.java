/*
 * Device programmer contract: a display name and program(), which returns an ErrorCode or null.
 */
package cfm.device;

import org.galletia.util.ErrorCode;

public interface Programmer {

    ErrorCode program();

    String getName();
}
