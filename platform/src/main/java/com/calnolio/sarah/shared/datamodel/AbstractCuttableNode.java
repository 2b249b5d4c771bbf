package com.calnolio.sarah.shared.datamodel;

import java.io.Serializable;

import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

/**
 * A node shown in a tree whose symbol the subclass computes.
 */
public abstract class AbstractCuttableNode implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	public Symbol getSymbol() {
		return doGetSymbol();
	}

	@NotNull
	protected abstract Symbol doGetSymbol();
}
