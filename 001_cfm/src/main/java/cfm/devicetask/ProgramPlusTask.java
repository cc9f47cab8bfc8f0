package cfm.devicetask;

import cfm.DeviceController;
import cfm.MasterTask;
import cfm.constant.PlusConstants;
import cfm.device.Cgx;
import cfm.device.PlusDevice;
import cfm.message.PlusMessage;
import cfm.viewer.Viewer;

import crc.Crc16;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.swing.JOptionPane;

import org.galletia.util.ErrorCode;
import org.galletia.util.Hex;
import org.galletia.util.Unsigned;

import version.PlusVersion;

public class ProgramPlusTask extends PlusTask<ErrorCode, Integer> {
	private final File file;
	private short minWriteSize;
	private int eraseBlockSize;
	private int maxDataSize;
	BufferedInputStream inBuffer;
	public ProgramPlusTask(PlusDevice device, File file) {
		if (device == null || file == null)
			throw new IllegalArgumentException();
		this.device = device;
		this.file = file;
		display = MasterTask.getInstance().getDisplay();
		link = device.getLink();
	}
	@Override
	protected ErrorCode doInBackground() throws Exception {

		ErrorCode retValue = new ErrorCode();
		Crc16 crc = new Crc16();
		MasterTask.getInstance().displayProgress(0);	//clear the progress bar while we're recieving the version number
		link.addMessageListener(this);
		if (device.getBootVersion().asInt() == 0) {
			display.println("requesting boot version");
			if (!updateBootVersion(retValue)) {
				display.println("aborting update - unknown version");
				return retValue;
			}
		}

		//get the WriteBlockInfo
		if (!requestBlockInfo() && !(requestBlockInfo()))
			return new ErrorCode("Could not acquire BlockInfo");
		// BlockInfo is read in this order: minWriteSize (2 bytes), eraseBlockSize (4 bytes),
		// maxDataSize (2 bytes), all little-endian.
		ByteBuffer replyBuffer = ByteBuffer.wrap(reply.params);
		replyBuffer.order(ByteOrder.LITTLE_ENDIAN);
		minWriteSize = replyBuffer.getShort();
		eraseBlockSize = replyBuffer.getInt();
		maxDataSize = replyBuffer.getShort();

		//reduce maxDataSize if the device or the link requires smaller packets (0 is no limit)
		int packetSize = device.requiresSmallPackets();
		int linkPacketSize = link.getMaximumPacketSize();
		if (linkPacketSize > 0 && (packetSize <= 0 || linkPacketSize < packetSize))
			packetSize = linkPacketSize;
		if (packetSize > 0)
			if (maxDataSize > packetSize) {
				maxDataSize = packetSize;
			}

		//adjust maxDataSize to be tidily divisible by 8 and minWriteSize
		while (maxDataSize % minWriteSize + maxDataSize % 8 != 0) {
			maxDataSize -= maxDataSize % 8;
			maxDataSize -= maxDataSize % minWriteSize;
		}
		// After the alignment loop, a lower bound of eight write blocks is applied. It can raise
		// maxDataSize back above the link or device packet limit.
		if (maxDataSize < minWriteSize * 8 )
			maxDataSize = minWriteSize * 8;					//make sure it's not too small

		try {
			inBuffer = new BufferedInputStream(new FileInputStream(file));
		} catch (FileNotFoundException ex) {
			display.println("File not found" + file.getPath());
			throw new IllegalArgumentException(ex);
		}
		int fileLength = (int) file.length();
		if (fileLength < 16 + 18) {
			display.println("file is not a valid .cfm file");
			closeFiles();
			throw new IllegalArgumentException("file is not a valid .cfm file");
		}

		//Buffer the file content and align to minWriteSize
		int pkgLength = fileLength - 16;				//subtract header size
		int overage = pkgLength % minWriteSize;
		if (overage != 0)
		{
			pkgLength += minWriteSize - overage;	//align size to proper boundary
		}


		byte[] pkgData = new byte[pkgLength + 16];			//allocate space for the buffered package
		try {
			int bytesRead = inBuffer.read(pkgData);
			// Only the file's own bytes count as a full read, even though the buffer is larger by
			// the padding.
			if (fileLength != bytesRead) {
				display.println("error reading file: " + file.getPath());
				closeFiles();
				throw new IllegalArgumentException("error reading file: " + file.getPath());
			}
		} catch(IOException ex) {
			display.println("can't read file contents: " + file.getPath());
			retValue.add("can't read from file called " + file.getPath());
			closeFiles();
			throw new IllegalArgumentException(ex);
		}
		closeFiles();										//file closed at this point

		ByteBuffer fileBuffer = ByteBuffer.wrap(pkgData);
		fileBuffer.order(ByteOrder.LITTLE_ENDIAN);			//parse assuming mcu is little-endian
		fileBuffer.rewind();
		byte firstByte;
		byte secondByte = fileBuffer.get();
		// The header fields start right after the first pair of 0xff bytes. If that pair is
		// absent, get() runs into the end of the buffer and throws BufferUnderflowException.
		do {								//scan for signature of 0xffff
			firstByte = secondByte;
			secondByte = fileBuffer.get();
		} while (firstByte != -1 || secondByte != -1);
		short fileCRC = fileBuffer.getShort();
		PlusVersion minCFMVersion = new PlusVersion(fileBuffer.getInt());
		int fileStartAddress = fileBuffer.getInt();			//start address of the package within file pkgData
		int imageType =  fileBuffer.getShort();
		short reserveBits = fileBuffer.getShort();

		//several tests to make sure the file is OK
		if (minCFMVersion.greaterThan(MasterTask.getCfmVersion())) {
			display.println("CFM Version Violation.  This file requires " + minCFMVersion);
			throw new IllegalStateException("CFM Version Violation");
		}
		if (minCFMVersion.version == 0 ) {					//convert old older CFM files
			display.println("WARNING: .CFM file created before April 30.  Converting file.");
			if (imageType == 1)
				imageType = 0xff;
		}
		int executableStartAddress = 0;						//call starting address for bootloader packages
		if (imageType == 1) {
			if ((reserveBits & 1) == 1) {					//MUCH more recent CFM file for bootloader
				// Newer bootloader files keep the execution vector at offset 532. Older ones use
				// the package start plus the header size.
				fileBuffer.position(532);
				executableStartAddress = fileBuffer.getInt();
				fileBuffer.position(16);
			} else
				executableStartAddress = fileStartAddress + 16;
		}
		// The CRC is computed over the unpadded file length, skipping the first four bytes.
		int computedCrc = crc.computeCrc(pkgData, 4, fileLength - 4);	//compute file CRC starting at FileSize(4)
		if (computedCrc != fileCRC) {
			String s = "ERROR: CRC does not match file Image info: " + file.getName();
			display.println(s);
			JOptionPane.showMessageDialog(null, file.getName() + ", downloaded from software.vendor.example, is defective.  "
				+ " Please inform Vendor Technical Supprot at " 
				+ "support@vendor.example.  Thank you.", "CRC ERROR", JOptionPane.ERROR_MESSAGE);
				throw new IllegalStateException(s);
		}

		//starting the transfer
		display.println("Loading Pacakge type: " + imageType);
		// Three bytes are reserved for the type byte and the 16-bit packet number that come ahead
		// of each data chunk.
		byte[] message = new byte[maxDataSize + 3];
		ByteBuffer messageBuffer = ByteBuffer.wrap(message);
		messageBuffer.order(ByteOrder.LITTLE_ENDIAN);
		messageBuffer.put(PlusConstants.MESS_TYPE_PROGRAM);						//set this as REQUEST PROGRAM_OPERATION
		messageBuffer.putInt(fileStartAddress);
		messageBuffer.putInt(pkgLength);
		request = new PlusMessage(message, 0, 9);
		link.sendMessage(request);
		waitForReply(250);
		if (reply == null) {
			display.println("did not get reply to Program Start");
			throw new IllegalStateException("did not get reply to program start");
		}
		// The device accepts the operation by echoing the request.
		if (!request.equals(reply)) {
			display.println("Returned parameters on Program Op request did not match");
			throw new IllegalStateException("Returned parameters on Program Op request did not match");
		}

		display.println("Erasing Memory...");
		message[0] = 0x06;									//erase a package
		message[1] = 0;										//first 16 bytes of the package
		message[2] = 0;
		request = new PlusMessage(message, 0, 3);
		link.sendMessage(request);
		// No reply to the erase is read here. The first reply in the data loop below is read with
		// eraseDelay added to its timeout.
		fileBuffer.position(16);							//bulk transfer begins with byte 16 of package

		//we're sending data
		Boolean allDataSent = false;						//was the last data packet sent?
		int packetCount = -1;								//number of packets sent so far
		int eraseDelay = 1200;								//1.2 seconds for erase
		while (!allDataSent) {
			packetCount++;
			// Because the position starts at 16, progress is measured against the padded length
			// and can run slightly past the real progress.
			setProgress(fileBuffer.position() * 100/pkgLength);
			int retries = 3;					//allow three retries
			while (retries > 0) {
				ErrorCode error = waitForReply(2600 + eraseDelay, 3);   //very generous timeout
				// The erase allowance is added only to the first wait.
				eraseDelay = 0;
				if (isCancelled() || isTerminated) {
					String exitString = isTerminated ? "terminated." : "cancelled.";
					exitString = "Programming " + exitString + " ...Memory is corruptted!";
					display.println(exitString);
					System.out.println(exitString);
					retValue.add(error);
					retValue.add(exitString);
					return retValue;
				}
				if (reply == null) {
					--retries;
					if (retries == 0) {
						// Three retries are allowed, although the message text says five attempts.
						String s = "Correct response not received within 5 attempts for packet #" + packetCount;
						display.println(s);
						throw new IllegalStateException(s);
					}
					display.println("No message recieved within timeout for packet #" + packetCount
							+ ".  Sending attmept #" + (5 - retries) + ".");
					int err = link.sendMessage(request);			//try again with the original message
					if (err != 0) {
						System.out.println("Unable to write to the link");
						display.println("write failure during attempted resend original message");
						return new ErrorCode(link.getType() + " Link can not send");
					}
					continue;
				}
				if (reply.type != PlusConstants.MESS_TYPE_REQUEST
					|| reply.params == null
					|| reply.params[0] != PlusConstants.MESS_REQUEST_DATA) {
					String s = "Message recieved for packet #" + packetCount + " was not REQUEST Data";
					display.println(s + ":  " + Hex.toHexString(reply.getData()));
					--retries;
					if (retries == 0) {
						display.println("Ran out of retries on packet not Data");
						throw new IllegalStateException(s);
					}
					continue;
				}
				if (device.supportsSerialization) {					//check serialization
					int packetNumber = Unsigned.toIntLE(reply.params, 1, 2);	//should be packet we're expecting
					// A request for the previous number is treated as a lost packet, and the last
					// request is resent without moving packetCount forward.
					if (packetNumber == packetCount - 1) {			//request previous packet by accident?
						display.println("Resending previous packet,  #" + packetNumber + ", by request");
						link.sendMessage(request);
						continue;
					} else
						if (packetNumber < packetCount - 1) {
							display.println("Recieved Request for packet #" + packetNumber
								+ " when expecting " + packetCount
								+ ".  Silently ignored.  Wating again...");
							continue;								//silently ignore and wait for the right packet
						} else
							if (packetNumber > packetCount) {		//pick up on a dropped packet
								String s = "Recieved reuqest for packet #" + packetNumber
									+ " but I have only sent " + packetCount + "packets.";
								display.println(s);
								throw new IllegalStateException(s);
							} else
								break;

				} else {
					//serialization disabled, hope we got the right packet
					break;
				}
			}
			if (packetCount == 0)					//do this only once, on the first packet
				display.println("Programming...");

			//pack and send the next data packet
			int numBytes = fileBuffer.remaining();
			// A remainder that fits exactly in one packet ends the transfer. An empty remainder
			// still sends one packet with no data.
			if (numBytes <= maxDataSize)
				allDataSent = true;						//this will be the last packet
			if (numBytes > maxDataSize)
				numBytes = maxDataSize;					//limit to maxDataSize
			message[0] = PlusConstants.MESS_TYPE_DATA;							//set the packet type to DATA
			if (device.supportsSerialization) {
				// The packet number is sent little-endian and wraps every 65536 packets.
				message[1] = (byte) (packetCount & 0xff);	//Assuming CPU's are always little endian
				message[2] = (byte) ((packetCount >> 8) & 0xff);
				fileBuffer.get(message, 3, numBytes);
			} else {
																//get the data from the package
				fileBuffer.get(message, 1, numBytes);		//fill up the message
			}
			request = new PlusMessage(message, 0,
				numBytes + (device.supportsSerialization ? 3 :1));	//message is now complete
			link.sendMessage(request);

		}
		display.println("Package sent.  Waiting for CRC validation.");
		// The timeout grows with the package size. For 100000 bytes it is 2000 ms.
		waitForReply(1000 + pkgLength / 100, 0);
		if (reply == null) {
			display.println("Didn't recieve CRC confirmation message");
			throw new IllegalStateException("Didn't receive CRC confirmation message");
		}
		if (reply.type != PlusConstants.MESS_TYPE_ACKNOWLEDGE) {
			display.println("Reply to final DATA message was not ACKNOWLEDGE... Device memory is probably corrupted!");
			display.println("Reply:  " + reply);
			throw new IllegalStateException("Reply to FINAL DATA message was not ACKNOWLEDGE");
		}
		setProgress(100);
		display.println("Bootloader reports package is verified.");
		if (imageType == 2) {							//main application package
			device.setAppVersion(PlusVersion.fromFileName(file.getName()));
			DeviceController.INSTANCE.refreshDeviceDisplay();
		}

		//start the new bootloader. with an interrupt command so we can talk next
		if (imageType == 1) {					//boot strap code
			display.println("Attempting connection to new bootloader...");
			// A fresh ByteBuffer is needed because the old one's position is past the
			// program-start fields.
			messageBuffer = ByteBuffer.wrap(message);	//rebind bytebuffer
			messageBuffer.order(ByteOrder.LITTLE_ENDIAN);
			messageBuffer.put(PlusConstants.MESS_TYPE_REQUEST);			//send a command
			messageBuffer.put(PlusConstants.MESS_REQUEST_EXECUTE);			//set vector command
			messageBuffer.putInt(executableStartAddress);	//passing the start addr
			// This single code byte fills the message out to 7 bytes: command, vector, address,
			// code.
			messageBuffer.put(link.getBootUpdateCode()); //and the appropriate code
			request = new PlusMessage(message, 0, 7);
			link.sendMessage(request);
			if (device instanceof Cgx) {
				// Before waiting for sync, a Cgx needs its link reacquired after the restart.
				link.reacquireLink(10000);
			}
			waitForReply(3000, 0);				//give it three seconds to come up
			if (reply == null) {
				display.println("New bootloader did not send sync signal...");
				display.println("Testing boot loader veresion");
				if (!updateBootVersion(retValue)) {
					display.println("Could not read version information.");
					link.close();
					throw new IllegalStateException("Bootloader did not restart...");
				}
			}
			else {
				display.println("Receiving sync signal from new bootlaoder");
				if (!updateBootVersion(retValue)) {
					display.println("Could not read version information.");
					link.close();
					return retValue;
				}
			}


		}
		display.println("Package Installed");

		// A null return means success. The failure paths return or throw an ErrorCode.
		return null;
	}
	private void closeFiles() {
		try {
			if (inBuffer != null)
				inBuffer.close();
			display.println("Closed: " + file.getName());
		}
		catch (IOException ex) {
			display.println("Can't close the input package file" + file.getPath());
			throw new IllegalStateException(ex);
		}
	}
	@Override
	protected void finish() {
		link.removeMessageListener(this);
	}
	private boolean requestBlockInfo() {
		//request the min write block size and erasable block size
		byte[] message = {PlusConstants.MESS_TYPE_REQUEST, PlusConstants.MESS_REQUEST_BLOCKINFO};
		request = new PlusMessage(message);
		// The listener state and the queued messages are reset so that an old reply is not taken
		// as the BlockInfo.
		link.setMessage(new PlusMessage());
		messageQueue.clear();							//now we wait for a reply
		link.sendMessage(request);
		waitForReply(250, 2);
		if (reply == null) {
			display.println("Could not acquire write block info");
			return false;
		}
		if (reply.type != PlusConstants.MESS_TYPE_DATA) {
			display.println("Repsonse to REQUEST BlockInfo was not DATA");
			return false;
		}
		// A valid reply is 13 bytes in total, the 8 BlockInfo bytes being only part of it.
		if (reply.length != 13) {
			display.println("Response to REQUEST BlockInfo was not BlockInfo");
			return false;
		}
		return true;
	}
	private boolean updateBootVersion(ErrorCode retValue) throws InterruptedException {
		byte[] versionRequest = new byte[2];
		versionRequest[0] = PlusConstants.MESS_TYPE_REQUEST;			//send a command
		versionRequest[1] = PlusConstants.MESS_REQUEST_VERSION;			//REQUEST_VERSION from the bootloader
		request = new PlusMessage(versionRequest);
		int retry = 2;
		while (retry != 0) {
			link.sendMessage(request);
			// Display output is held while waiting for the reply and resumed afterward.
			display.pause();
			ErrorCode error;
			try {
				error = waitForReply(220, 0);
			} finally {
				display.resume();
			}
			if (error != null) {
				retValue.add(error, "Error seeking Hand Control");
				--retry;
				continue;					//try one more time to attach to a portal
			}
			if (reply.type != PlusConstants.MESS_TYPE_DATA		//is it data?
					|| reply.params.length < 4) {	//and is it long enough?
				retValue.add(": Response to REQUEST_VERSION was not DATA and/or not long enough"
						+ Viewer.NEW_LINE + "Reply: " + reply);
				--retry;
				continue;
			} else
				break;
		}

		if (retry == 0) {
			retValue.add("All retries exhausted on this portal.");
			display.println(retValue.toString());
			return false;
		}
		// The version is the first four parameter bytes, read little-endian.
		device.setBootVersion(new PlusVersion(Unsigned.toIntLE(reply.params, 0, 4)));	//Assume LE
		display.println("Device found. Boot Version: " + device.getBootVersion());
		DeviceController.INSTANCE.refreshDeviceDisplay();

		Thread.sleep(50);			//waiting around a bit before touching the device again
		// The two short pauses before and after this step space out the exchanges with the device.
		// Serialization is set once the bootloader responds.
		setSerialization();
		Thread.sleep(50);
		return true;
	}
}
