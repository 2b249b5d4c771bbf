package ln.mail;

/**
 * A recipient of a mail: address, personal name and kind (to, cc, bcc).
 */
public interface MailRecipient {

	String getEmail();

	String getPersonalName();

	/** The kind of recipient (1: to). */
	byte getRecipientType();
}
