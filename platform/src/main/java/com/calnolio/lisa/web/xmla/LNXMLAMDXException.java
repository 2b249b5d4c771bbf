package com.calnolio.lisa.web.xmla;

import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;

import ln.base_log.Logger;

import org.jetbrains.annotations.Nullable;

/**
 * An error in an MDX statement, located at the node of the statement it was found at.
 */
public class LNXMLAMDXException extends LNXMLAException {

	private static final long serialVersionUID = 1L;

	@Nullable
	private final transient ParseTreeNode node;

	public LNXMLAMDXException(String message, byte severity, @Nullable String errorCode, @Nullable ParseTreeNode node) {
		super(message, severity, errorCode, node == null ? null : node.toString());
		this.node = node;
	}

	/**
	 * The node the error was found at, or null.
	 */
	@Nullable
	public ParseTreeNode getNode() {
		return node;
	}

	@Override
	public void logException() {
		Logger.debug(ln.base_data.exception.LNException.getMessageDataFrom(this));
	}
}
