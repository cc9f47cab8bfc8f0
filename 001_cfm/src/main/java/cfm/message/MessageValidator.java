/*
 * A single yes or no check of whether a Message is acceptable.
 */
package cfm.message;

public interface MessageValidator {
	public boolean validate(Message message);
}
