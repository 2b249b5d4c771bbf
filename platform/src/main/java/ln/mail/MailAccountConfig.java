package ln.mail;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

/**
 * The mail server mails are sent through, and whether sending mail is switched on.
 */
public class MailAccountConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private final boolean activated;
	private final String host;
	private final int port;
	@Nullable
	private final String userName;
	@Nullable
	private final String password;
	private final boolean startTLS;

	public MailAccountConfig(boolean activated, String host, int port, @Nullable String userName,
			@Nullable String password, boolean startTLS) {
		this.activated = activated;
		this.host = host;
		this.port = port;
		this.userName = userName;
		this.password = password;
		this.startTLS = startTLS;
	}

	public boolean isActivated() {
		return activated;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	/** The login at the server, null where it needs none. */
	@Nullable
	public String getUserName() {
		return userName;
	}

	@Nullable
	public String getPassword() {
		return password;
	}

	public boolean isStartTLS() {
		return startTLS;
	}
}
