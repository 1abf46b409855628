package com.peltadex.android.horizoncalllibrary.feature;

/**
 * An email delivered to the user's address. It shows as "<B>Subject: ...</B>", a line break,
 * then the body with its line breaks as <BR/>; it is filed under the address it came from.
 */
public class EmailMessage extends DataMessage
{
	private final String emailAddress;
	private final String forwardedBy;

	public EmailMessage(EmailFromPayload from, EmailSubjectPayload subject, TextPayload body, SenderPayload sender)
	{
		super(sender.toString(), MessageType.EmailFrom,
				"<B>Subject: " + subject + "</B>\n" + body.toString().replace("\n", "<BR/>"));
		emailAddress = from.toString();
		forwardedBy = sender.toString();
		reference = subject.toString();
	}

	public String getEmailAddress()
	{
		return emailAddress;
	}

	/** The extension that delivered the email. */
	public String getForwardedBy()
	{
		return forwardedBy;
	}
}
