package com.calnolio.identifiable.shared.datamodel;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import ln.base_data.Data;
import ln.base_data.locale.DataFormatContext;

/**
 * A view whose name is shown translated into the locale of the one who looks at it: it keeps the
 * view and gives its name as data of the type T when asked for a locale.
 */
public class TranslatableView<T extends Data> implements Serializable, ln.base_data.Translatable {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final IdentifiableView view;

	public TranslatableView(@NotNull IdentifiableView view) {
		this.view = Objects.requireNonNull(view, "view");
	}

	@NotNull
	public IdentifiableView getView() {
		return view;
	}

	/** The name of the view as data. */
	@NotNull
	@SuppressWarnings("unchecked")
	public T toData() {
		return (T) view.toData();
	}

	/** The name of the view as data, for the locale of the context. */
	@NotNull
	@SuppressWarnings("unchecked")
	public T toData(@NotNull DataFormatContext context) {
		return (T) view.toData(context);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TranslatableView && view.equals(((TranslatableView<?>) o).view);
	}

	@Override
	public int hashCode() {
		return view.hashCode();
	}

	@Override
	public String toString() {
		return view.toString();
	}
}
