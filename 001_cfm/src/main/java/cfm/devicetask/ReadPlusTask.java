/*
 * Reads a block of up to 4096 bytes from a PLUS device in two exchanges. First comes a READ
 * request carrying the address and length, which the device must echo back. Then a data request is
 * sent, whose DATA reply holds the bytes. The task registers itself as a message listener on the
 * link for the exchange, and any failure prints a message and yields null.
 */
package cfm.devicetask;

import cfm.MasterTask;
import cfm.constant.PlusConstants;
import cfm.device.PlusDevice;
import cfm.message.PlusMessage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ReadPlusTask extends PlusTask<byte[], Integer> {

    private final int startAddress;
    private final int length;
    
    public ReadPlusTask(PlusDevice device, int startAddress, int length) {
        this.device = device;
        this.startAddress = startAddress;
        if(length < 0 || length > 4096)
            throw new IllegalArgumentException("length = " + length);
        this.length = length;

        display = MasterTask.getInstance().getDisplay();
        link = device.getLink();
    }
    
    @Override
    protected byte[] doInBackground() {
        // Seven bytes, little-endian: the type, a 4-byte start address and a 2-byte length. For
        // address 0x100 and length 64 that is the type, then 00 01 00 00, then 40 00.
        byte[] message = new byte[7];
        ByteBuffer mb = ByteBuffer.wrap(message);
        
        link.addMessageListener(this);
        
        mb.order(ByteOrder.LITTLE_ENDIAN);
        mb.put(PlusConstants.MESS_TYPE_READ);
        mb.putInt(startAddress);
        mb.putShort((short) length);
        
        request = new PlusMessage(message);
        link.sendMessage(request);
        
        waitForReply(250, 3);
        if(reply == null)
            return error("ReadPlusTask: No response to READ request.");
        else if(!reply.equals(request))
            return error("Invalid reply to READ request.");
        
        //  Request the data that was read.
        mb.clear();
        // The same buffer is reused, and only its first two bytes are sent as the data request.
        mb.put(PlusConstants.MESS_TYPE_REQUEST);
        mb.put(PlusConstants.MESS_REQUEST_DATA);
        request = new PlusMessage(message, 0, 2);
        
        link.sendMessage(request);
        // The timeout grows with the length: 4096 bytes gives 409 + 500 = 909.
        waitForReply(length / 10 + 500, 0);
        link.removeMessageListener(this);
        // A valid reply is 5 bytes longer than the data requested.
        if(reply == null) return error("ReadPlusTask:  No reply to REQUEST Data.");
        else if(reply.type != PlusConstants.MESS_TYPE_DATA)
            return error("ReadPlusTask: Response to REQUEST Data not DATA.");
        else if(reply.length != length + 5)
            return error("ReadPlusTask: Repsonse has invalid length.");
        else return reply.params;
    }

    private byte[] error(String s) {
        display.println(s + "  StartAddress: "  +startAddress);
        return null;
     }

     @Override
     public void finish() {
         // Removes the listener here as well, since the error returns after the READ request leave
         // it registered.
         link.removeMessageListener(this);
    }
}
