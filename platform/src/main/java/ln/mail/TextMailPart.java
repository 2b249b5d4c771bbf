/*
 * Carries a plain-text body and adds it as one body part of the message's multipart when the
 * message is built.
 */
package ln.mail;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.jetbrains.annotations.NotNull;

/**
 * The plain text part of a mail, encoded as UTF-8.
 */
public class TextMailPart implements MailPart {

	@NotNull
	private final String text;

	public TextMailPart(@NotNull String text) {
		this.text = text;
	}

	@NotNull
	public String getText() {
		return text;
	}

	@Override
	public void fill(MimeMultipart multipart) throws MessagingException {
		MimeBodyPart part = new MimeBodyPart();
		// Without a subtype argument the part is sent as text/plain, in UTF-8.
		part.setText(text, "UTF-8");
		multipart.addBodyPart(part);
	}
}
