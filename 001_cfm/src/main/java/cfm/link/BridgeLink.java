/*
 * Discovers which device answers at a given AuxBus address behind a bridge and builds the matching
 * Device object. seekDevice sends each address from the fixed portal list to a seek helper, which
 * asks the AuxBusCommander for a version or model and picks a device class from the reply. Address
 * 0 instead switches the bridge to 115200 baud and talks to a running Plus boot loader with
 * PlusMessage framing. It identifies the device from the boot version and boot info, then restores
 * AuxBusMessage framing and 19200 baud. The link, bridge, queue and commander are shared by all
 * helpers, so each seek first resets the message type and clears the queue; sending and link
 * acquisition are not supported here and throw.
 */
package cfm.link;

import cfm.MasterTask;
import cfm.constant.AuxConstants;
import cfm.constant.PlusConstants;
import cfm.device.AdvancedVX;
import cfm.device.AstroFi;
import cfm.device.AuxNexStarPlusHC;
import cfm.device.AuxStarSenseHC;
import cfm.device.Cgx;
import cfm.device.CgxDecSwitch;
import cfm.device.CgxL;
import cfm.device.CgxRaSwitch;
import cfm.device.CgxRemoteAgPort;
import cfm.device.Device;
import cfm.device.Evolution;
import cfm.device.RemoteSensors;
import cfm.device.SkyProdigyCamera;
import cfm.device.SsaCamera;
import cfm.device.StarSenseInterfaceBox;
import cfm.devicetask.MessageQueue;
import cfm.message.AuxBusMessage;
import cfm.message.Message;
import cfm.message.PlusMessage;
import cfm.viewer.AbstractTextViewer;

import org.galletia.util.ErrorCode;
import org.galletia.util.Unsigned;

import version.PlusVersion;

/**
 * Link that reaches devices on the AuxBus through a bridge, used to seek and
 * identify the devices attached to the bus.
 */
public class BridgeLink extends AbstractLink{

   /**
    * Bridge whose connection state, baud rate and type this link uses; the constructor rejects
    * null.
    */
   private final Bridge bridge;
   /**
    * Passed to each Device built here as its link; the constructor sets it to the same object as
    * link.
    */
   private final Link owner;
   private final Link link;
   /**
    * Queue the replies arrive on; it is cleared before each request so a poll only sees the answer
    * to that request.
    */
   private final MessageQueue queue;
   /**
    * Commander built over the same link, bridge and queue, and handed to most devices created
    * here.
    */
   private final AuxBusCommander auxCommander;

   /**
    * The display comes from the MasterTask singleton, and the portal list is filled here because
    * buildPortalList does nothing.
    */
   public BridgeLink( Bridge bridge, Link link, MessageQueue queue){
      if( bridge == null) throw new NullPointerException("bridge can not be null");
      this.bridge = bridge;
      this.owner = link;
      this.link = link;
      this.queue = queue;
      this.auxCommander = new AuxBusCommander( link, bridge, queue);
      this.display = MasterTask.getInstance().getDisplay();
      buildPortalListInner();
   }

   private void buildPortalListInner() {
      // Clearing first keeps the list to exactly these nine fixed AuxBus addresses.
      portalList.clear();
      portalList.add( new AuxBusPortal( 0,  "Plus Boot Loader") );
      portalList.add( new AuxBusPortal( 13,  "NexStar+ HC") );
      portalList.add( new AuxBusPortal( 14,  "StarSense+ HC") );
      portalList.add( new AuxBusPortal( 16,  "Motor Controller") );
      portalList.add( new AuxBusPortal( 48,  "RA Switch") );
      portalList.add( new AuxBusPortal( 49,  "Dec Switch") );
      portalList.add( new AuxBusPortal( 50,  "Remote AG port") );
      portalList.add( new AuxBusPortal( 180,  "SSA camera") );
      portalList.add( new AuxBusPortal( 184,  "StarSense Accessory for Sky-Watcher") );
   }

   /**
    * Left empty; the portal list is built once, in the constructor.
    */
   @Override
   public void buildPortalList() {
   }

   @Override
   public Link.Type getType() {
      return this.bridge.getType();
   }

   @Override
   public byte getBootUpdateCode() {
      return -125;
   }

   /**
    * Records a failure both on the display and as seekError; the null check at the end of
    * seekDevice relies on this being set.
    */
   private void setSeekError( String errorMessage){
      display.println( errorMessage);
      seekError = new ErrorCode( errorMessage);
   }

   /**
    * Returns null without setting an error when the bridge is not connected, so seekError stays
    * null in that case.
    */
   @Override
   public Device seekDevice(Portal<?> portal) {
      Device result = null;
      seekError = null;
      if( !bridge.isConnected()){
         display.println("WARNING: seekDevice called when bridge is not Connected.  Returning without checking.");
         return null;
      }
      
      // Resets framing to AuxBusMessage and drops queued replies, since an earlier boot loader
      // seek may have left PlusMessage framing or stale replies behind.
      this.link.setMessage( new AuxBusMessage());
      this.queue.clear();

      // The portal value must be an Integer AuxBus address; any other type fails the cast with
      // ClassCastException.
      int auxAddress = (Integer)portal.getPortal();
      try {
         display.println("seeking Aux Device on port: " +auxAddress);
         // Address 0 matches none of the branches below, so the boot loader result is kept; an
         // address missing from the chain, such as 17, leaves result null.
         if( auxAddress == 0) result = this.seekDeviceBootLoader( portal);
         if( auxAddress == 180){ // SSA camera
            result = this.seekSsaCamera( portal);
         } else if( auxAddress == 16) { // motor controller
            result = this.seekMotorControl( portal);
         } else if( auxAddress == 13 ||
                    auxAddress == 14){ // hand controllers
            result = this.seekHandControl( portal);
         } else if( auxAddress >=  48 &&
                    auxAddress <=  50){ // CGX remote sensors
            result = this.seekCgxRemoteSensor( portal);
         } else if( auxAddress == 184){ // StarSense interface box
            result = this.seekSsaForSkyWatcher( portal);
         }

      } catch (InterruptedException ex) {
         // An interrupt ends the seek with an error and restores the thread's interrupt flag so
         // callers can still see it.
         setSeekError("interrupted while Seeking Aux Device. Interupt thread.");
         Thread.currentThread().interrupt();
         return null;
      }
      // Helpers that return null without an error, such as seekHandControl or an unmatched
      // address, get this generic message; helpers that already set a more specific error keep it.
      if( result == null && seekError == null){
         setSeekError("No device found on port: " +auxAddress);
      }
      if( result != null){
         String s = "Found Device: " +result +" version: " +result.getAppVersion();
         display.println( s);
      }

      return result;
   }

   /**
    * Any version reply is enough to accept a StarSense interface box at this address; that version
    * becomes the device's app version.
    */
   private Device seekSsaForSkyWatcher( Portal<?> portal) throws InterruptedException {
      int auxAddress = (Integer)portal.getPortal();
      Device result;
      PlusVersion version = this.auxCommander.getVersion(auxAddress);
      if( version == null){
         setSeekError("No response to AuxBus Version on port address: " +auxAddress);
         return null;
      }

      result = new StarSenseInterfaceBox( owner, portal, auxCommander);
      result.setAppVersion( version);
      return result;
   }

   private Device seekCgxRemoteSensor( Portal<?> portal) throws InterruptedException {
      int auxAddress = (Integer)portal.getPortal();
      PlusVersion version = this.auxCommander.getVersion(auxAddress);
      if( version == null){
         setSeekError("No response to AuxBus Version on port address: " +auxAddress);
         return null;
      }

      Device result = createCgxSensorFromPortal( portal, auxAddress);
      result.setAppVersion( version);
      return result;
   }

   /**
    * Maps 48 to the RA switch, 49 to the Dec switch and every other value to the remote AG port;
    * the boot loader path also calls this with the model byte from boot info.
    */
   private Device createCgxSensorFromPortal(Portal<?> portal, int auxAddress) {
      Device result;
      switch( auxAddress){
         case  48:
            result = new CgxRaSwitch( owner, portal, auxCommander);
            break;
         case  49:
            result = new CgxDecSwitch( owner, portal, auxCommander);
            break;
         default: // unrecognized combinations are defaulted to AG_PORT;
            result = new CgxRemoteAgPort( owner, portal, auxCommander);
            break;
      }
      return result;
   }

   private Device seekSsaCamera( Portal<?> portal) throws InterruptedException {
      int auxAddress = (Integer)portal.getPortal();
      Device result;
      PlusVersion version = this.auxCommander.getVersion(auxAddress);
      if( version == null){
         setSeekError("No response to AuxBus Version on port address: " +auxAddress);
         return null;
      }
      // A version not greater than CAMERA_MINIMUM_VERSION, including an equal one, yields a
      // SkyProdigyCamera; newer versions yield an SsaCamera, which is built without the commander.
      if( !version.greaterThan( AuxConstants.CAMERA_MINIMUM_VERSION)){
         result = new SkyProdigyCamera( owner, portal, auxCommander);
      } else{
         result = new SsaCamera( owner, portal);
      }
      result.setAppVersion( version);
      return result;
   }

   private Device seekHandControl( Portal<?> portal) throws InterruptedException {
      int auxAddress = (Integer)portal.getPortal();
      Device result;
      // a version reply is used to detect that the hand control is present
      PlusVersion version = this.auxCommander.getVersion(auxAddress);
      // Unlike the other helpers this only prints, so seekDevice then reports the generic
      // no-device error.
      if( version == null){
         display.println("Invalid response from HC App on port address: " +auxAddress);
         return null;
      }
      // Address 13 gives the NexStar+ HC and 14 the StarSense HC, since seekDevice sends only
      // these two addresses here.
      if( auxAddress ==  13){
         result = new AuxNexStarPlusHC( owner, portal, auxCommander);
      } else{
         result = new AuxStarSenseHC( owner, portal, auxCommander);
      }
      result.setAppVersion( version);
      return result;
   }

   private Device seekMotorControl( Portal<?> portal) throws InterruptedException {
      Device result = null;
      int auxAddress = (Integer)portal.getPortal();
      // The model reply, not the version, decides the device class, so it is asked first.
      Integer model = auxCommander.getModel( auxAddress);
      if( model == null){
         display.println("No response from MC app (Model command) on port address: " +auxAddress);
         return null;
      }
      if( model == AuxConstants.MODEL_AVX){
         result = new AdvancedVX( owner, portal, auxCommander);
      } else if( model == AuxConstants.MODEL_EVO){
         result = new Evolution( owner, portal, auxCommander);
      } else if( model == AuxConstants.MODEL_CGX){
         result = new Cgx( owner, portal, auxCommander);
         // Both CGX mounts disable the remote sensor switches through the commander as part of
         // being found.
         RemoteSensors.disableSwitches( this.auxCommander );
      } else if( model == AuxConstants.MODEL_CGXL){
         result = new CgxL( owner, portal, auxCommander);
         RemoteSensors.disableSwitches( this.auxCommander );
      } else if( model == AuxConstants.MODEL_WIFI_GT){
         result = new AstroFi( owner, portal, auxCommander);
      } else if( model == AuxConstants.MODEL_STARSENSE_INTERFACE){
         result = new StarSenseInterfaceBox( owner, portal, auxCommander);
      }
      // A model matching none of the constants ends the seek with an error naming the model
      // number.
      if( result == null){
         setSeekError( "unknown model: " +model);
         return null;
      }
      PlusVersion version = this.auxCommander.getVersion(auxAddress);
      if( version == null){
         // A missing version does not fail the seek; the device is still returned with version 0.
         setSeekError("Recieved model, but no version, setting app version to zero");
         version = new PlusVersion( 0);
      }
      // When the InvertCgx config property equals True ignoring case, major and minor are kept and
      // the third field is replaced by 0, so major 1, minor 2 and a third field of 34 become 1, 2,
      // 0.
      if( "True".equalsIgnoreCase( MasterTask.getInstance().getConfigProperty("InvertCgx"))){
         version = new PlusVersion( version.major, version.minor, 0);
      }
      result.setAppVersion( version);

      return result;
   }

   /**
    * Raises the bridge to 115200 baud for the boot loader exchange and throws
    * IllegalStateException if the bridge refuses.
    */
   private Device seekDeviceBootLoader(Portal<?> portal) throws InterruptedException {
      Device result = null;
      display.println("prepare to query boot loader at 115k");
      boolean success = this.bridge.setBaudRate( 115200);
      if( !success){
         throw new IllegalStateException("unable to change baudrate of bridge");
      }
      try{
         result = identifyRunningBootLoader( portal);
         if( result != null){
            display.println("Found Plus boot loader during discovery.  Setting app version to 0.0.0000.");
            result.setAppVersion( new PlusVersion( 0));
            // Clears any error so a found boot loader counts as a success in seekDevice.
            this.seekError = null;
         }
      } finally{
         // restore the AuxBus message type and the normal baud rate
         if( result != null) {
            // Boot loader options are set and given 100 ms to settle before the baud rate is
            // dropped.
            result.setBootLoaderOptions();
            display.println("sleeping after setting boot options.");
            Thread.sleep( 100);
         }
         // Runs whether or not a device was found, undoing the PlusMessage framing that
         // requestBootVersion set and returning the bridge to 19200 baud.
         this.link.setMessage( new AuxBusMessage());
         this.bridge.setBaudRate( 19200);
      }
      return result;
   }

   /**
    * The portal argument is ignored; each result gets a new portal at the address its application
    * uses, such as 16 for motor controllers, rather than address 0.
    */
   private Device identifyRunningBootLoader( Portal<?> notUsed) throws InterruptedException{
      PlusVersion v = requestBootVersion( this.link, this.queue, display);
      if( v == null) return null;
      Device result;
      Portal<?> newP = new AuxBusPortal( 16, "Motor Controller");
      // Boot loaders older than 2.0.0 are taken to be AVX boards and are not asked for boot info.
      if( v.lessThan( new PlusVersion( 2, 0, 0))){
         result = new AdvancedVX( this.owner, newP, auxCommander);
         result.setBootVersion( v);
         display.println("Version # implies device is an AVX board");
         return result;
      }

      byte[] bootInfo = requestBootInfo( this.link, this.queue, display);
      if( bootInfo == null) return null;
      // Bytes 12 and 13 of the 32-byte boot info hold the platform and model that choose the
      // device class.
      byte platform = bootInfo[12];
      byte model = bootInfo[13];
      switch(platform){
         case 0x11:
            newP = new AuxBusPortal( 13, "NexStar+ Hand Controller");
            result = new AuxNexStarPlusHC( this.owner, newP, this.auxCommander);
            result.setBootVersion( v);
            return result;
         case 0x13:
            newP = new AuxBusPortal( 14, "StarSense Hand Controller");
            result = new AuxStarSenseHC( this.owner, newP, this.auxCommander);
            result.setBootVersion( v);
            return result;
         case 0x25:
            // the model byte holds the sensor's aux address
            Integer sensorAuxAddress = (int) model;
            newP = new AuxBusPortal( sensorAuxAddress, "CGX remote sensor board");
            // A model of 49 thus gives a Dec switch at portal 49, and an unlisted model falls back
            // to the remote AG port.
            result = this.createCgxSensorFromPortal( newP, model);
            result.setBootVersion( v);
            return result;
         case 0x26:
            newP = new AuxBusPortal( 184, "StarSense Accessory for Sky-Watcher");
            result = new StarSenseInterfaceBox( this.owner, newP, this.auxCommander);
            result.setBootVersion( v);
            return result;
         // Any other platform is treated as a motor controller at address 16 and told apart by the
         // model byte; MODEL_AVX_ERROR is accepted as an AVX.
         default:
            newP = new AuxBusPortal( 16, "Motor Controller");
            switch( model){
               case AuxConstants.MODEL_AVX_ERROR:
               case AuxConstants.MODEL_AVX:
                  result = new AdvancedVX( this.owner, newP, this.auxCommander);
                  result.setBootVersion( v);
                  return result;
               case AuxConstants.MODEL_EVO:
                  result = new Evolution( this.owner, newP, this.auxCommander);
                  result.setBootVersion( v);
                  return result;
               case AuxConstants.MODEL_CGX:
                  result = new Cgx( this.owner, newP, this.auxCommander);
                  result.setBootVersion( v);
                  return result;
               case AuxConstants.MODEL_CGXL:
                  result = new CgxL( this.owner, newP, this.auxCommander);
                  result.setBootVersion( v);
                  return result;
               case AuxConstants.MODEL_WIFI_GT:
                  result = new AstroFi( this.owner, newP, this.auxCommander);
                  result.setBootVersion( v);
                  return result;

               // Returns null without setting seekError, so seekDevice then reports no device
               // found.
               default:
                  display.println(
                           "platform and model both unknown in seekDeviceBootLoader() : " +platform +" , " +model);
                  return null;
            }
      }
   }

   /**
    * Asks a running Plus boot loader for its version.
    * @return the boot loader version, or null when no boot loader answers
    */
   static PlusVersion requestBootVersion( Link link, MessageQueue queue, AbstractTextViewer display)
            throws InterruptedException{
      // Switches the link to PlusMessage framing and leaves it that way; callers must restore
      // their own message type afterward.
      link.setMessage( new PlusMessage());
      // A lone acknowledge message goes out first, then 210 ms pass before the version request.
      byte[] firstData = {  PlusConstants.MESS_TYPE_ACKNOWLEDGE};
      PlusMessage request = new PlusMessage( firstData);
      link.sendMessage( request);
      Thread.sleep( 210);
      byte[] data = {PlusConstants.MESS_TYPE_REQUEST, PlusConstants.MESS_REQUEST_VERSION};
      request = new PlusMessage( data);
      // Clearing here drops any reply to the acknowledge so the poll below sees only the version
      // reply.
      queue.clear();

      link.sendMessage( request);
      Message reply = queue.poll(250);
      // A missing or non-DATA reply triggers one resend with another 250 ms wait, so the worst
      // case is about 500 ms of polling after the 210 ms pause.
      if( reply == null || reply.type != PlusConstants.MESS_TYPE_DATA){
         display.println("No repsonse to request version.  trying again.");
         // retry once
         link.sendMessage( request);
         reply = queue.poll(250);
         if( reply == null){
            display.println("Still no response from boot loader.");
            return null;
         }
      }
      // After the retry a non-DATA reply still fails, and the reply must carry exactly four
      // parameter bytes.
      if( reply.type != PlusConstants.MESS_TYPE_DATA) return null;
      if(  reply.getParameters().length != 4) return null;
      // The four bytes are combined into one int by Unsigned.toIntLE, which PlusVersion takes as
      // its whole encoded value.
      PlusVersion v = new PlusVersion( Unsigned.toIntLE( reply.getParameters(), 0, 4));
      display.println("Found Plus boot loader.  Version: " +v);
      return v;
   }

   /**
    * Asks a boot loader of version 2.0.0 or later for its boot info.
    * @return the 32 bytes of boot info, or null when they do not come
    */
   static byte[] requestBootInfo( Link link, MessageQueue queue, AbstractTextViewer display)
            throws InterruptedException{
      // Send the boot request info message.
      display.println("sending request for BootInfo");
      byte[] data = new byte[]{  PlusConstants.MESS_TYPE_REQUEST,  PlusConstants.MESS_REQUEST_BOOTINFO};
      PlusMessage request = new PlusMessage( data);
      // Only one attempt is made here, unlike requestBootVersion, and any reply that is not a
      // 32-byte DATA message returns null.
      queue.clear();
      link.sendMessage( request);
      Message reply = queue.poll(250);
      if( reply == null){
         display.println("no response to request boot info");
         return null;
      }
      if( reply.type != PlusConstants.MESS_TYPE_DATA){
         display.println("response to request boot info was not DATA.  ReplyType: " +reply.type);
         return null;
      }
      if( reply.getParameters().length != 32){
         display.println("response to request boot infor was not 32 bytes long. length: "
                  +reply.getParameters().length);
         return null;
      }
      return reply.getParameters();
   }

   @Override
   public void terminate() {
      // Terminating only closes the bridge connection.
      close();
   }

   @Override
   public boolean open(Portal<?> portal) {
      // isConnected is set only when the bridge starts; a failed start leaves it unchanged.
      boolean success = this.bridge.safeStart();
      if( !success){
         return false;
      }
      this.isConnected = true;
      return true;
   }

   @Override
   public void close() {
      // Stops the bridge and clears isConnected even if the link was never opened.
      this.bridge.stop();
      this.isConnected = false;
   }

   /**
    * Acquire, reacquire, release, sending and monitor queries all throw
    * UnsupportedOperationException; seeks send through the link and commander given to the
    * constructor.
    */
   @Override
   public ErrorCode acquireLink(Portal<?> newPortal) {
      throw new UnsupportedOperationException("Not supported yet.");
   }

   @Override
   public boolean reacquireLink(long timeout) throws InterruptedException {
      throw new UnsupportedOperationException("Not supported yet.");
   }

   @Override
   public ErrorCode releaseLink() {
      throw new UnsupportedOperationException("Not supported yet.");
   }

   @Override
   public int sendData(byte[] data) {
      throw new UnsupportedOperationException();
   }

   @Override
   public int sendMessage(Message message) {
      throw new UnsupportedOperationException();
   }

   @Override
   public long[] getMonitorList() {
      throw new UnsupportedOperationException("Not supported");
   }

   @Override
   public int getMonitorIndex() {
      throw new UnsupportedOperationException("Not supported");
   }

}
