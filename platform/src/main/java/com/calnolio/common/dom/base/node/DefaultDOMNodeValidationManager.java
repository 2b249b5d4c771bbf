package com.calnolio.common.dom.base.node;

import java.util.List;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

/**
 * Checks documents for configuration errors.
 */
public final class DefaultDOMNodeValidationManager {

	private DefaultDOMNodeValidationManager() {
	}

	/** Whether no node of the document reports an error. */
	public static boolean isStructureValid(@NotNull AbstractDOMNode root) {
		return root.validate().isEmpty();
	}

	/** The errors of all nodes of the document. */
	@NotNull
	public static List<Data> getStructureErrors(@NotNull AbstractDOMNode root) {
		return root.validate();
	}
}
