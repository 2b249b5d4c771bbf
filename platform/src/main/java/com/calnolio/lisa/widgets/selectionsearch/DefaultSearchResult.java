package com.calnolio.lisa.widgets.selectionsearch;

import java.io.Serializable;
import java.util.Objects;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One hit of a search: the id of the object found, its name, the path it lies under and its symbol. Shown (e.g. in
 * a combo box) by its name.
 */
public class DefaultSearchResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String id;
	private final Data<?> name;
	private final Data<?> path;
	private final Symbol symbol;

	public DefaultSearchResult(@NotNull String id, @Nullable Data<?> name, @Nullable Data<?> path, @Nullable Symbol symbol) {
		this.id = id;
		this.name = name == null ? Text.NIL : name;
		this.path = path == null ? Text.NIL : path;
		this.symbol = symbol == null ? Symbol.NIL : symbol;
	}

	/** The id of the object found, as the search engine gives it. */
	@NotNull
	public String getID() {
		return id;
	}

	/** The id as an object id; -1 when it is no number. */
	public long getObjectID() {
		try {
			return Long.parseLong(id.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** The name of the object found (as a name, so it can name a view). */
	@NotNull
	public ln.base_data.text.NameData getName() {
		if (name instanceof ln.base_data.text.NameData) {
			return (ln.base_data.text.NameData) name;
		}
		return ln.base_data.text.Name.safeValueOf(DisplayDataFormatContextManager.toDisplayString(name));
	}

	/** Where the object lies, e.g. its folders. */
	@NotNull
	public Data getPath() {
		return path;
	}

	@NotNull
	public Symbol getSymbol() {
		return symbol;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DefaultSearchResult && ((DefaultSearchResult) o).id.equals(id);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id);
	}

	@Override
	public String toString() {
		return DisplayDataFormatContextManager.toDisplayString(name);
	}
}
