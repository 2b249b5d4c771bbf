/*
 * Holds mail server connection settings, set once in the constructor, and writes and reads them as
 * attributes of one XML element. The XML constructor passes the attribute values through the main
 * constructor, which maps a null encryption type to NONE. The password is written only when asked
 * for. equals compares the password, but hashCode leaves it out.
 */
package com.calnolio.lisa.datawrapper.data;

import java.io.Serializable;
import java.util.Objects;

import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The settings of a mail server connection: host, port, encryption, user and password.
 */
public final class SMTPConnectionData implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum EncryptionType {
		NONE, SSL, STARTTLS
	}

	private final String host;
	private final int port;
	private final EncryptionType encryptionType;
	private final String user;
	private final String password;

	public SMTPConnectionData(@Nullable String host, int port, @Nullable EncryptionType encryptionType,
			@Nullable String user, @Nullable String password) {
		this.host = host;
		this.port = port;
		// Null becomes NONE, so getEncryptionType never returns null and getXMLElement can call
		// name() on it safely.
		this.encryptionType = encryptionType == null ? EncryptionType.NONE : encryptionType;
		this.user = user;
		this.password = password;
	}

	/** Reads the form written by {@link #getXMLElement(String, boolean)}. */
	public SMTPConnectionData(@NotNull LNElement xml) {
		// The port is read with 25 as its default and the encryption type with NONE as its
		// default. An encryptionType name that is not a constant makes valueOf throw
		// IllegalArgumentException.
		this(XMLUtil.getStringOrNull(xml, "host"), XMLUtil.getInteger(xml, "port", 25),
				EncryptionType.valueOf(XMLUtil.getString(xml, "encryptionType", EncryptionType.NONE.name())),
				XMLUtil.getStringOrNull(xml, "user"), XMLUtil.getStringOrNull(xml, "password"));
	}

	@Nullable
	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	@NotNull
	public EncryptionType getEncryptionType() {
		return encryptionType;
	}

	@Nullable
	public String getUser() {
		return user;
	}

	@Nullable
	public String getPassword() {
		return password;
	}

	/**
	 * @param withPassword whether the password is written too
	 */
	@NotNull
	public LNElement getXMLElement(@NotNull String nodeName, boolean withPassword) {
		LNElement element = new LNElement(nodeName);
		element.setAttribute("host", host);
		element.setAttribute("port", XMLUtil.toString(port));
		element.setAttribute("encryptionType", encryptionType.name());
		element.setAttribute("user", user);
		// When withPassword is false, the element gets no password attribute at all.
		if (withPassword) {
			element.setAttribute("password", password);
		}
		return element;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SMTPConnectionData)) {
			return false;
		}
		SMTPConnectionData other = (SMTPConnectionData) o;
		return port == other.port && encryptionType == other.encryptionType && Objects.equals(host, other.host)
				&& Objects.equals(user, other.user) && Objects.equals(password, other.password);
	}

	@Override
	public int hashCode() {
		// Leaves out the password; equal objects still get equal hashes, because equals compares
		// these fields and more.
		return Objects.hash(host, port, encryptionType, user);
	}

	@Override
	public String toString() {
		// The user and password never appear here; for example, a null host with default settings
		// prints "SMTP null:25 (NONE)".
		return "SMTP " + host + ":" + port + " (" + encryptionType + ")";
	}
}
