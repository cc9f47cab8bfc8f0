/*
 * Parser without framing: assemble copies rawData into data, and parse sets valid exactly when
 * data is not empty, leaving error untouched.
 */
package cfm.message;

import java.util.Arrays;

public enum Rs232MessageParser implements MessageParser {
INSTANCE;

@Override
public boolean validate(Message message) {	
	parse(message);
	return message.isValid;
}

@Override
public void parse(Message message) {
    message.length = message.data.length;
    message.isValid = message.length != 0;
}
@Override
public void assemble(Message message) {
	message.data = Arrays.copyOf(message.rawData, message.rawData.length);
}
}
