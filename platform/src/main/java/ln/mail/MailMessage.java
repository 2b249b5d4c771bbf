package ln.mail;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A mail to send: subject, recipients and parts. In an alternative mail the parts are forms of
 * the same content (e.g. text and HTML) of which the reader shows one; otherwise all are shown.
 */
public class MailMessage {

	/** Told when the message was sent. */
	@FunctionalInterface
	public interface MailMessageCallback {

		void messageSent(MailMessage message);
	}

	private final String subject;
	private final boolean alternative;
	private final List<MailRecipient> recipients = new ArrayList<>();
	private final List<MailPart> mailParts = new ArrayList<>();
	@Nullable
	private MailMessageCallback mailMessageCallback;

	public MailMessage(@NotNull String subject) {
		this(subject, false);
	}

	public MailMessage(@NotNull String subject, boolean alternative) {
		this.subject = subject;
		this.alternative = alternative;
	}

	public String getSubject() {
		return subject;
	}

	public boolean isAlternative() {
		return alternative;
	}

	public void addRecipient(@NotNull MailRecipient recipient) {
		recipients.add(recipient);
	}

	public void addRecipients(@NotNull Collection<? extends MailRecipient> newRecipients) {
		recipients.addAll(newRecipients);
	}

	public List<MailRecipient> getRecipients() {
		return Collections.unmodifiableList(recipients);
	}

	public void addMailPart(@NotNull MailPart part) {
		mailParts.add(part);
	}

	public List<MailPart> getMailParts() {
		return Collections.unmodifiableList(mailParts);
	}

	public void setMailMessageCallback(@Nullable MailMessageCallback callback) {
		this.mailMessageCallback = callback;
	}

	@Nullable
	public MailMessageCallback getMailMessageCallback() {
		return mailMessageCallback;
	}
}
