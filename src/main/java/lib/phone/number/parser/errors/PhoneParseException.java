package lib.phone.number.parser.errors;

/** Text that does not read as a phone number. */
public class PhoneParseException extends Exception
{
	public PhoneParseException(String message)
	{
		super(message);
	}
}
