/*
 * Carries an HTML body and, when the message is built, adds it to the message's multipart as one
 * body part.
 */
package ln.mail;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.jetbrains.annotations.NotNull;

/**
 * The HTML part of a mail, encoded as UTF-8.
 */
public class HTMLMailPart implements MailPart {

	@NotNull
	private final String html;

	public HTMLMailPart(@NotNull String html) {
		this.html = html;
	}

	@NotNull
	public String getHtml() {
		return html;
	}

	@Override
	public void fill(MimeMultipart multipart) throws MessagingException {
		MimeBodyPart part = new MimeBodyPart();
		// The "html" subtype makes the part's content type text/html, with a UTF-8 charset.
		part.setText(html, "UTF-8", "html");
		multipart.addBodyPart(part);
	}
}
