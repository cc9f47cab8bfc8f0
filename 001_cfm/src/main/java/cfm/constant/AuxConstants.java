/*
 * Holds the byte codes used on the AUX bus: device addresses, command codes and the model codes a
 * device reports, plus the AUX package identifiers and the minimum firmware versions used for
 * updates. Every member is static, and the private constructor keeps the class from being
 * instantiated.
 */
package cfm.constant;

import version.PlusVersion;

public class AuxConstants {

  private AuxConstants() {
  }

  public static final byte ADDRESS_PTE = 0x00;
  public static final byte ADDRESS_MC = 0x10;
  public static final byte ADDRESS_HC = 0x20;
  public static final byte ADDRESS_SSA_CAMERA = (byte) 0xB4; // {ADDRESS_OFFSET = 0x80} + 0x34 (Port value)

  public static final byte COMMAND_VERSION = (byte) 0xFE;
  public static final byte COMMAND_MODEL = (byte) 0x05;
  public static final byte COMMAND_BOOT_START = (byte) 0x8A;
  public static final byte COMMAND_CAMERA_USB = (byte) 0xF6;
  public static final byte COMMAND_CAMERA_REBOOT = (byte) 0x9E;

  public static final byte COMMAND_WARN_USER = 0x50;
  public static final byte COMMAND_BRIDGE_BAUD_RATE = 0x51;
  public static final byte COMMAND_BRIDGE_SET_ENABLED = 0x52;
  public static final byte COMMAND_PING_OUTSIDE_BUS = 0x53;
  public static final byte COMMAND_SET_HARDSWITCH_ENABLE = (byte) 0xEF;

  public static final byte MODEL_AVX = 0x14;
  public static final byte MODEL_AVX_ERROR = 0x13;
  public static final byte MODEL_EVO = 0x16;
  public static final byte MODEL_CGX = 0x17;
  public static final byte MODEL_CGXL = 0x18;
  public static final byte MODEL_WIFI_GT = 0x19;
  public static final byte MODEL_STARSENSE_INTERFACE = 0x00;

  /**
   * Each AUX package pairs a name fragment with a package type number. Both updaters share type 1
   * and both apps share type 2, so the number tells the kind of package but not which device it
   * belongs to.
   */
  public enum AuxPackageID {
    AVX_UPDATER("AVX_BOOT", 1),
    AVX_APP_("AVX_APP", 2),
    EVO_UPDATER("EVO_BOOT", 1),
    EVO_APP("Evolution_APP", 2);


    /**
     * identifies type of Package
     */
    public final int dbNumber;
    /**
     * found in the CCP Package name to help ID Package
     */
    public final String fileIdentifier;

    AuxPackageID(String fileIdentifier, int dbNumber) {
      this.dbNumber = dbNumber;
      this.fileIdentifier = fileIdentifier;
    }


  }

  public static final PlusVersion CAMERA_MINIMUM_VERSION = new PlusVersion(1, 1, 1123);
  public static final PlusVersion NSPLUS_MINIMUM_VERSION = new PlusVersion(5, 24, 4200);


}
