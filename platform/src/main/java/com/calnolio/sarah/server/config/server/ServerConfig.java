package com.calnolio.sarah.server.config.server;

import java.util.Objects;

import com.calnolio.sarah.server.config.port.PortsConfig;

import ln.mail.MailAccountConfig;

import org.jetbrains.annotations.NotNull;

/**
 * The configuration the server runs with: its name, its ports and the mail account mails are sent
 * through. The server installs it at start; until then there is none.
 */
public final class ServerConfig {

	private static volatile ServerConfig instance;

	private final String serverName;
	private final PortsConfig portsConfig;
	private final MailAccountConfig mailAccountConfig;

	public ServerConfig(@NotNull String serverName, @NotNull PortsConfig portsConfig,
			@NotNull MailAccountConfig mailAccountConfig) {
		this.serverName = Objects.requireNonNull(serverName);
		this.portsConfig = Objects.requireNonNull(portsConfig);
		this.mailAccountConfig = Objects.requireNonNull(mailAccountConfig);
	}

	/** Makes the configuration the one the server runs with. */
	public static void install(@NotNull ServerConfig config) {
		instance = Objects.requireNonNull(config);
	}

	/**
	 * The configuration the server runs with.
	 *
	 * @throws IllegalStateException if the server has not installed one yet
	 */
	@NotNull
	public static ServerConfig getInstance() {
		ServerConfig config = instance;
		if (config == null) {
			throw new IllegalStateException("the server configuration is not installed");
		}
		return config;
	}

	@NotNull
	public String getServerName() {
		return serverName;
	}

	@NotNull
	public PortsConfig getPortsConfig() {
		return portsConfig;
	}

	@NotNull
	public MailAccountConfig getMailAccountConfig() {
		return mailAccountConfig;
	}
}
