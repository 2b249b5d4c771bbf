/*
 * Describes a model field's value source as a set of parts fixed at construction and read back
 * through the FICategoryHelper getters. The constructor rejects a null category or reference key,
 * copies the element list and turns a null tooltip into NIL, so none of these getters returns
 * null. Only the constraints may be null.
 */
package com.calnolio.common.ide.nodes.valuesource;

import java.util.List;
import java.util.Objects;

import calnolio.api.dashboard.data.DashboardDataKey;
import calnolio.api.dashboard.fidataaccess.FICategory;
import calnolio.api.dashboard.fidataaccess.FICategoryElement;
import calnolio.api.dashboard.fidataaccess.FICategoryHelper;

import com.calnolio.common.ide.nodes.valuesource.fi.model.FIValueSourceConstraintsConfiguration;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A field whose value is an element of the financial model: the category, the kinds of elements that may be chosen,
 * and what further limits the choice (null: nothing).
 */
public class FIValueSourceConfiguration extends ValueSourceConfiguration implements FICategoryHelper {

	private final FICategory category;
	private final List<FICategoryElement> elements;
	private final UIText errorTooltips;
	private final DashboardDataKey referenceNodeKey;
	@Nullable
	private final FIValueSourceConstraintsConfiguration constraintsConfiguration;

	public FIValueSourceConfiguration(@NotNull FICategory category, @NotNull List<FICategoryElement> elements,
			@Nullable UIText errorTooltips, @NotNull DashboardDataKey referenceNodeKey,
			@Nullable FIValueSourceConstraintsConfiguration constraintsConfiguration) {
		this.category = Objects.requireNonNull(category);
		// List.copyOf takes a snapshot the caller cannot change later. It throws on a null list or
		// on null elements, and the result is unmodifiable.
		this.elements = List.copyOf(elements);
		this.errorTooltips = errorTooltips == null ? UIText.NIL : errorTooltips;
		this.referenceNodeKey = Objects.requireNonNull(referenceNodeKey);
		this.constraintsConfiguration = constraintsConfiguration;
	}

	@NotNull
	@Override
	public FICategory getFICategory() {
		return category;
	}

	@NotNull
	@Override
	public List<FICategoryElement> getFICategoryElements() {
		return elements;
	}

	/** NIL where no message is set (the default message is shown). */
	@NotNull
	@Override
	public UIText getErrorTooltips() {
		return errorTooltips;
	}

	@NotNull
	@Override
	public DashboardDataKey createReferenceNodeKey() {
		// Returns the key given to the constructor on every call rather than building a new one.
		return referenceNodeKey;
	}

	@Nullable
	public FIValueSourceConstraintsConfiguration getConstraintsConfiguration() {
		return constraintsConfiguration;
	}
}
