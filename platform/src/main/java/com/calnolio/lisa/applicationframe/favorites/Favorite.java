package com.calnolio.lisa.applicationframe.favorites;

import java.io.Serializable;
import java.util.Objects;

import ln.base_data.other.Symbol;

/**
 * A quick-access entry of the user: shown under its title and symbol, found by its key.
 */
public abstract class Favorite implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String title;
	private final Symbol symbol;

	protected Favorite(String title, Symbol symbol) {
		this.title = title;
		this.symbol = symbol == null ? Symbol.NIL : symbol;
	}

	public String getTitle() {
		return title;
	}

	public Symbol getSymbol() {
		return symbol;
	}

	/** What the favorite leads to; two favorites with the same key lead to the same place. */
	public abstract String getKey();

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == getClass() && Objects.equals(((Favorite) obj).getKey(), getKey())
				&& Objects.equals(((Favorite) obj).title, title);
	}

	@Override
	public int hashCode() {
		return Objects.hash(getKey(), title);
	}

	@Override
	public String toString() {
		return title + " -> " + getKey();
	}
}
