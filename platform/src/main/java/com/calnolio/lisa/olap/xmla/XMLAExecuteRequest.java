/*
 * Reads an Execute element once, in its constructor. It stores the trimmed statement, whether the
 * command holds a Cancel element, and the parameters in document order. All of these are then read
 * through getters.
 */
package com.calnolio.lisa.olap.xmla;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * An Execute request: the statement of its command and its parameters.
 */
public class XMLAExecuteRequest extends XMLARequest {

	@NotNull
	private final String statement;
	private final boolean cancel;
	private final Map<String, Comparable<?>> parameters = new LinkedHashMap<>();

	public XMLAExecuteRequest(@NotNull LNElement element) {
		super(element);
		LNElement command = child(element, "Command");
		LNElement statementElement = child(command, "Statement");
		// A missing Statement gives an empty statement.
		this.statement = statementElement == null ? "" : statementElement.getText().trim();
		// Only the presence of a Cancel child of Command counts; its content is not read.
		this.cancel = child(command, "Cancel") != null;
		LNElement parameterList = child(element, "Parameters");
		if (parameterList != null) {
			for (LNElement parameter : parameterList.getChildren()) {
				LNElement name = child(parameter, "Name");
				LNElement value = child(parameter, "Value");
				if (name != null) {
					// A parameter without a Name is skipped. The name is trimmed but the value is
					// not, and a missing Value becomes "". When a name appears twice, the later
					// value replaces the earlier one but keeps its first position.
					parameters.put(name.getText().trim(), value == null ? "" : value.getText());
				}
			}
		}
	}

	@NotNull
	public String getStatement() {
		return statement;
	}

	/**
	 * Whether the command cancels running commands of the session.
	 */
	public boolean isCancel() {
		return cancel;
	}

	/**
	 * The parameters of the statement by name.
	 */
	@NotNull
	public Map<String, Comparable<?>> getParameters() {
		// A read-only view, so callers cannot change the parsed parameters through it.
		return Collections.unmodifiableMap(parameters);
	}
}
