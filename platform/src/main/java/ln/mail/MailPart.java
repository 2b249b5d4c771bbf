package ln.mail;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;

/**
 * One part of a mail message (text, HTML, attachment), added to the message's multipart.
 */
public interface MailPart {

	void fill(MimeMultipart multipart) throws MessagingException;
}
