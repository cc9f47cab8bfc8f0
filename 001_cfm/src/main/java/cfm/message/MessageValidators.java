/*
 * Two fixed validators that ignore the message: one accepts everything, the other rejects
 * everything.
 */
package cfm.message;

public class MessageValidators {

public static class AlwaysTrue implements MessageValidator {
	@Override
	public boolean validate(Message message) {	
		return true;
	}
}

public static class AlwaysFalse implements MessageValidator {
	@Override
	public boolean validate(Message message) {	
		return false;	
	}
	
}
}
