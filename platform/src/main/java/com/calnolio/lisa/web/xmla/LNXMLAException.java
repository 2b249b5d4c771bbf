package com.calnolio.lisa.web.xmla;

import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;

import ln.base_log.Logger;

import org.jetbrains.annotations.Nullable;

/**
 * An error of an XMLA request, reported to the client as an XMLA error with its severity,
 * error code, source and, for MDX statements, the statement that failed.
 */
public abstract class LNXMLAException extends Exception {

	private static final long serialVersionUID = 1L;

	private final byte severity;
	@Nullable
	private final String errorCode;
	@Nullable
	private final String source;
	@Nullable
	private transient ParseTreeNode statement;

	protected LNXMLAException(String message, byte severity, @Nullable String errorCode, @Nullable String source) {
		super(message);
		this.severity = severity;
		this.errorCode = errorCode;
		this.source = source;
	}

	protected LNXMLAException(Throwable cause, byte severity) {
		super(cause.getMessage(), cause);
		this.severity = severity;
		this.errorCode = null;
		this.source = null;
	}

	public byte getSeverity() {
		return severity;
	}

	@Nullable
	public String getErrorCode() {
		return errorCode;
	}

	/**
	 * What the error was found in, e.g. the failing expression, or null.
	 */
	@Nullable
	public String getSource() {
		return source;
	}

	/**
	 * The MDX statement the error occurred in, or null.
	 */
	@Nullable
	public ParseTreeNode getStatement() {
		return statement;
	}

	public void setStatement(@Nullable ParseTreeNode statement) {
		this.statement = statement;
	}

	/**
	 * Logs the error at the level its kind calls for.
	 */
	public void logException() {
		Logger.fatal(this);
	}
}
