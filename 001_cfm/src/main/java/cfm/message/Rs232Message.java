/*
 * Unframed message: the payload becomes the data unchanged and is valid only if it is not empty.
 * Unlike the other message types, these constructors never throw when the result is invalid.
 */
package cfm.message;

public class Rs232Message extends Message {
	public Rs232Message(byte data) {
		parser = Rs232MessageParser.INSTANCE;
		this.rawData = new byte[] {data};
		build();
		parse();
	}

	public Rs232Message(byte [] data) {
		parser = Rs232MessageParser.INSTANCE;
		this.rawData = data;
		build();
		parse();
	}

	public Rs232Message() {
		parser = Rs232MessageParser.INSTANCE;
	}

	@Override
	public Message getNewMessage() {
		return new Rs232Message();	
	}
}
