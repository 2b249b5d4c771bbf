/*
 * Turns a MailMessage into a MIME message and sends it over SMTP with the account's settings: a
 * session is built from the config, the sender and each recipient are added, each part fills one
 * shared multipart, and the callback runs only after Transport.send returns.
 */
package ln.mail;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.jetbrains.annotations.NotNull;

/**
 * Sends mails through the server of a mail account.
 */
public final class MailMessageService {

	private MailMessageService() {
	}

	/**
	 * Sends the message from the address and then tells its callback.
	 *
	 * @throws MessagingException if the account is switched off or the server refuses the mail
	 */
	public static void sendMail(@NotNull MailMessage message, @NotNull MailAccountConfig config, @NotNull String fromEMail)
			throws MessagingException {
		// A switched-off account fails before any session is built, so the callback never runs.
		if (!config.isActivated()) {
			throw new MessagingException("sending mail is not activated");
		}
		Properties properties = new Properties();
		properties.put("mail.smtp.host", config.getHost());
		properties.put("mail.smtp.port", Integer.toString(config.getPort()));
		properties.put("mail.smtp.starttls.enable", Boolean.toString(config.isStartTLS()));
		Authenticator authenticator = null;
		// Login is turned on only when a user name is set; a null password is then sent as the
		// empty string.
		if (config.getUserName() != null) {
			properties.put("mail.smtp.auth", "true");
			String password = config.getPassword() == null ? "" : config.getPassword();
			authenticator = new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(config.getUserName(), password);
				}
			};
		}
		Session session = Session.getInstance(properties, authenticator);
		MimeMessage mime = new MimeMessage(session);
		mime.setFrom(new InternetAddress(fromEMail));
		for (MailRecipient recipient : message.getRecipients()) {
			mime.addRecipient(toType(recipient.getRecipientType()), toAddress(recipient));
		}
		mime.setSubject(message.getSubject(), "UTF-8");
		// "alternative" lets the reader show one of the parts, "mixed" shows them all.
		MimeMultipart multipart = new MimeMultipart(message.isAlternative() ? "alternative" : "mixed");
		for (MailPart part : message.getMailParts()) {
			part.fill(multipart);
		}
		mime.setContent(multipart);
		Transport.send(mime);
		// If sending throws, the exception leaves the method first and the callback is skipped.
		if (message.getMailMessageCallback() != null) {
			message.getMailMessageCallback().messageSent(message);
		}
	}

	/**
	 * Maps 2 to CC and 3 to BCC; 1, as DefaultMailRecipient returns, and any other value fall
	 * through to TO.
	 */
	private static Message.RecipientType toType(byte type) {
		switch (type) {
			case 2:
				return Message.RecipientType.CC;
			case 3:
				return Message.RecipientType.BCC;
			default:
				return Message.RecipientType.TO;
		}
	}

	private static InternetAddress toAddress(MailRecipient recipient) throws MessagingException {
		try {
			// With a name, the name is encoded as UTF-8 in the header; the checked encoding
			// exception is rethrown as a MessagingException.
			return recipient.getPersonalName() == null ? new InternetAddress(recipient.getEmail())
					: new InternetAddress(recipient.getEmail(), recipient.getPersonalName(), "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new MessagingException("can't encode the name of " + recipient.getEmail(), e);
		}
	}
}
