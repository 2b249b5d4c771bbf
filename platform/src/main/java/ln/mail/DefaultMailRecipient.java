/*
 * Describes a direct mail recipient by address and optional personal name; the type is fixed at 1,
 * which MailMessageService sends as a TO recipient, and equality and hashing cover both address
 * and name.
 */
package ln.mail;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A direct ("to") recipient given by address and personal name.
 */
public class DefaultMailRecipient implements MailRecipient {

	/** The recipient type of direct recipients, as used by the other recipients. */
	private static final byte TO = 1;

	@NotNull
	private final String email;
	@Nullable
	private final String personalName;

	/**
	 * Neither value is checked here; the address is first parsed when the mail is sent.
	 */
	public DefaultMailRecipient(@NotNull String email, @Nullable String personalName) {
		this.email = email;
		this.personalName = personalName;
	}

	@Override
	public String getEmail() {
		return email;
	}

	@Override
	public String getPersonalName() {
		return personalName;
	}

	@Override
	public byte getRecipientType() {
		return TO;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DefaultMailRecipient && email.equals(((DefaultMailRecipient) o).email)
				&& Objects.equals(personalName, ((DefaultMailRecipient) o).personalName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(email, personalName);
	}

	@Override
	public String toString() {
		return personalName == null ? email : personalName + " <" + email + ">";
	}
}
