/*
 * Gathers the fixed values for the NexStar+ protocol and its updates. These are the update
 * download locations, the message type, error and request codes, and the byte positions of fields
 * inside a message. It also holds the package identifiers and the bundles they are grouped into.
 * Everything is static, and the class cannot be instantiated.
 */
package cfm.constant;

/**
 * Constant values specific to NexStar+ Devices, protocol etc.
 *
 */
public class PlusConstants {

  private PlusConstants() {
  }

  /**
   * Read from the running platform, so the value differs between operating systems.
   */
  public static final String NEW_LINE = System.getProperty("line.separator");

  public static final String UPDATES_URL_ROOT = "http://software.vendor.example/updates/CFM/";
  public static final String BETA_URL_ROOT = "http://software.vendor.example/updates/CFM/beta/";
  /**
   * Each package directory is the updates root with a subfolder appended, so changing the root
   * moves all of them.
   */
  public static final String CFM_UPDATE_DIRECTORY = UPDATES_URL_ROOT + "CFM/";
  public static final String PLUS_PACKAGE_DIRECTORY = UPDATES_URL_ROOT + "Plus/";
  public static final String SS_PACKAGE_DIRECTORY = UPDATES_URL_ROOT + "SS/";
  public static final String SSA_PACKAGE_DIRECTORY = UPDATES_URL_ROOT + "SSA";


  public static final byte MESS_TYPE_NULL = 0x00;
  public static final byte MESS_TYPE_DATA = 0x01;
  public static final byte MESS_TYPE_REQUEST = 0x02;
  public static final byte MESS_TYPE_READ = 0x04;
  public static final byte MESS_TYPE_PROGRAM = 0x05;
  public static final byte MESS_TYPE_ACKNOWLEDGE = 0x06;
  public static final byte MESS_TYPE_HUP = 0x07;
  public static final byte MESS_TYPE_ERROR = 0x08;
  public static final byte MESS_TYPE_RESET = 0x09;

  public static final byte MESS_ERROR_CRC = 0x00;
  public static final byte MESS_ERROR_RANGE = 0x01;
  public static final byte MESS_ERROR_MODE = 0x02;
  public static final byte MESS_ERROR_COMMAND = 0x03;

  public static final byte MESS_REQUEST_STATUS = 0x00;
  public static final byte MESS_REQUEST_DATA = 0x01;
  public static final byte MESS_REQUEST_VERSION = 0x02;
  public static final byte MESS_REQUEST_BLOCKINFO = 0x03;
  public static final byte MESS_REQUEST_MIN_VERSION = 0x04;
  public static final byte MESS_REQUEST_SET_PKG_STATUS = 0x05;
  public static final byte MESS_REQUEST_SET_MODE = 0x06;
  public static final byte MESS_REQUEST_EXECUTE = 0x07;
  public static final byte MESS_REQUEST_PASSTHROUGH = 0x08;
  public static final byte MESS_REQUEST_BOOTINFO = 0x09;
  public static final byte MESS_REQUEST_SERIALIZATION = 0x0A;

  public static final byte MESS_PASSTHROUGH_BAUD = 0x00;
  public static final byte MESS_PASSTHROUGH_TAKEDROP = 0x01;
  public static final byte MESS_PASSTHROUGH_RELEASEDROP = 0x02;
  public static final byte MESS_PASSTHROUGH_PCBAUD = 0x03;

  /**
   * These are offsets into a message byte array: the length starts at index 0, the type sits at
   * index 2, and the parameters follow one per byte from index 3 to index 9.
   */
  public static final byte MESS_LENGTH = 0;
  public static final byte MESS_TYPE = 2;
  public static final byte MESS_PARAM0 = 3;
  public static final byte MESS_PARAM1 = 4;
  public static final byte MESS_PARAM2 = 5;
  public static final byte MESS_PARAM3 = 6;
  public static final byte MESS_PARAM4 = 7;
  public static final byte MESS_PARAM5 = 8;
  public static final byte MESS_PARAM6 = 9;



  /**
   * The dbNumber values repeat across kinds, so dbNumber alone does not identify a package. The
   * text entries reuse 1 to 6, and the fonts share 0x20, 0x22 and 0x23 with the Asian texts.
   * PLUS_TEXT_FIRST_NON_ALPHABET has the same dbName and dbNumber as PLUS_TEXT_ZHS, so neither
   * field can tell those two apart.
   */
  public enum PackageID {
    PLUS_UPDATER("BOOT", 1),
    PLUS_GEM("APP_GEM", 2),
    PLUS_AAM("APP_AAM", 2),
    PLUS_TOC("TOC", 3),
    PLUS_LARGE_DB("DB_4", 4),
    PLUS_SMALL_DB("DB_5", 5),
    PLUS_FONT_ALPHA("FONT_alpha", 0xFC),
    PLUS_FONT_JA("FONT_ja", 0x22),
    PLUS_FONT_ZHS("FONT_zhs", 0x20),
    PLUS_FONT_KO("FONT_ko", 0x23),
    PLUS_TEXT_EN("DB_6_en", 0x01),
    PLUS_TEXT_SP("DB_6_es", 0x02),
    PLUS_TEXT_FR("DB_6_fr", 0x03),
    PLUS_TEXT_DE("DB_6_de", 0x04),
    PLUS_TEXT_IT("DB_6_it", 0x05),
    PLUS_TEXT_RU("DB_6_ru", 0x06),
    PLUS_TEXT_FIRST_NON_ALPHABET("DB_6_zhs", 0x20),
    PLUS_TEXT_ZHS("DB_6_zhs", 0x20),
    PLUS_TEXT_ZHT("DB_6_zht", 0x21),
    PLUS_TEXT_JA("DB_6_ja", 0x22),
    PLUS_TEXT_KO("DB_6_ko", 0x23);


    /**
     * identifies type of Package
     */
    public final int dbNumber;
    /**
     * found in the CCP Package name to help ID Package
     */
    public final String dbName;

    PackageID(String dbName, int dbNumber) {
      this.dbNumber = dbNumber;
      this.dbName = dbName;
    }

  }

  /**
   * Each updater or app is wrapped in a one-element array, which is the same type as the bundles
   * below.
   */
  public static final PackageID[] PLUS_UPDATER = new PackageID[]{PackageID.PLUS_UPDATER};
  public static final PackageID[] PLUS_APP_GEM = new PackageID[]{PackageID.PLUS_GEM};
  public static final PackageID[] PLUS_APP_AAM = new PackageID[]{PackageID.PLUS_AAM};
  public static final PackageID[] PLUS_NONLOCALIZED_BUNDLE = new PackageID[]{PackageID.PLUS_LARGE_DB, PackageID.PLUS_SMALL_DB};
  /**
   * The alphabet bundle holds six text databases plus the alphabet font, seven entries in all.
   */
  public static final PackageID[] ALPHABET_LANGUAGE_BUNDLE = new PackageID[]{
    PackageID.PLUS_TEXT_EN, PackageID.PLUS_TEXT_DE, PackageID.PLUS_TEXT_FR,
    PackageID.PLUS_TEXT_IT, PackageID.PLUS_TEXT_SP, PackageID.PLUS_TEXT_RU,
    PackageID.PLUS_FONT_ALPHA};
  /**
   * Besides three Asian texts and their three fonts, the Asian bundle also carries the English
   * text and the alphabet font, eight entries in all.
   */
  public static final PackageID[] ASIAN_LANGUAGE_BUNDLE = new PackageID[]{PackageID.PLUS_TEXT_EN, PackageID.PLUS_TEXT_ZHS, PackageID.PLUS_TEXT_JA, PackageID.PLUS_TEXT_KO,
    PackageID.PLUS_FONT_ALPHA, PackageID.PLUS_FONT_JA, PackageID.PLUS_FONT_ZHS, PackageID.PLUS_FONT_KO};

}
