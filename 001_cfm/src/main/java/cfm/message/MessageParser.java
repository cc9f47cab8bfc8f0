/*
 * One object that both checks a Message and turns it into bytes and back.
 */
package cfm.message;

public interface MessageParser extends MessageValidator
{
@Override
public boolean validate(Message message);
public void parse(Message message);
public void assemble(Message message);

}
