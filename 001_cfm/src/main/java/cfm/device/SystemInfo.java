package cfm.device;

/**
 * The platform, model and variant fields unpacked from a system info word.
 */

public class SystemInfo
{
   public final int platform;
   public final int model;
   /** Always 0 */
   public final int reserved;
   public final int variant;

   public SystemInfo(int sysInfo)
   {
      // Byte 0 is the platform, byte 1 the model; byte 2 is not read and reserved is fixed at 0.
      this.platform = sysInfo & 0xff;
      this.model = (sysInfo >> 8) & 0xff;
      this.reserved = 0;
      // Shift binds tighter than the mask, so this is the top byte; the mask drops the sign
      // extension of an arithmetic shift.
      this.variant = sysInfo >> 24 & 0xff;
   }
}
