package com.calnolio.summa.client.sections.position.properties;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.container.ValuePercentageConfigurationContainer;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Moves the value percentage settings of a position or account between their container and the
 * keys the value percentage tab edits. A container without base value holder means "not
 * calculated"; its view type says how the percentage is shown.
 */
public final class PropertiesDPSectionUtils {

	public static final String CONTAINER_KEY = "KEY_valuePercentageContainer";
	public static final String PARENT_CONTAINER_KEY = "KEY_prant_valuePercentageContainer";
	public static final String DERIVED_BY_PARENT_KEY = "isDerivedByParent";
	public static final String CALCULATE_KEY = "isCalculateValuePercentage";
	public static final String VALUE_HOLDER_KEY = "ValuePercentageValueHolder";
	public static final String ALWAYS_POSITIVE_KEY = "shownAlwaysPositive";
	public static final String MULTIPLY_BY_MINUS_ONE_KEY = "multiplyByMinusOne";
	public static final String CAN_DERIVE_KEY = "canDeriveValuePercentageContainerByParent";

	private PropertiesDPSectionUtils() {
	}

	/** Sets the tab's keys from the container, including whether it is derived from the parent. */
	public static void translateValueContainerToDPSectionModel(@Nullable ValuePercentageConfigurationContainer container,
			@NotNull PanelModel model) {
		translateValueContainerToDPSectionModel(container, model, true);
	}

	/** As above; the derived flag is taken over only if asked (not when copying the parent's settings). */
	public static void translateValueContainerToDPSectionModel(@Nullable ValuePercentageConfigurationContainer container,
			@NotNull PanelModel model, boolean includeDerivedFlag) {
		ValuePercentageConfigurationContainer source = container != null ? container
				: ValuePercentageConfigurationContainer.createDefaultNotCalculated(false);
		if (includeDerivedFlag) {
			model.set(DERIVED_BY_PARENT_KEY, source.isDerivedByParent());
		}
		model.set(VALUE_HOLDER_KEY, source.getBaseValueHolder());
		model.set(CALCULATE_KEY, source.getBaseValueHolder() != null);
		model.set(ALWAYS_POSITIVE_KEY, source.getViewType() == SummaKeys.Constants.ValuePercentage.VIEW_ALWAYS_POSITIVE);
		model.set(MULTIPLY_BY_MINUS_ONE_KEY, source.getViewType() == SummaKeys.Constants.ValuePercentage.VIEW_MULTIPLY_BY_MINUS_ONE);
	}

	/**
	 * Checks the edited settings and stores them as the model's container. A calculated value
	 * percentage needs a base account or position; without one the user is told and false
	 * returned.
	 */
	public static boolean canValuePercentageSettingsBeHandled(@NotNull PanelModel model, @Nullable UIContext context) {
		// a setting can only be taken from a parent that has one to give (not from a folder)
		boolean derived = Boolean.TRUE.equals(model.get(DERIVED_BY_PARENT_KEY)) && Boolean.TRUE.equals(model.get(CAN_DERIVE_KEY));
		if (derived) {
			ValuePercentageConfigurationContainer parent = model.get(PARENT_CONTAINER_KEY);
			model.set(CONTAINER_KEY, parent == null ? ValuePercentageConfigurationContainer.createDefaultNotCalculated(true)
					: parent.createClone(true));
			return true;
		}
		boolean calculate = Boolean.TRUE.equals(model.get(CALCULATE_KEY));
		IdentifiableView baseValueHolder = model.get(VALUE_HOLDER_KEY);
		if (calculate && baseValueHolder == null) {
			LNOptionPane.showErrorMessage(context == null ? null : context.getXWindow(), UIText.DE("Wertanteil in %"),
					UIText.DE("Bitte wählen Sie das Konto oder die Position, auf die sich der Wertanteil bezieht."));
			return false;
		}
		byte viewType;
		if (Boolean.TRUE.equals(model.get(ALWAYS_POSITIVE_KEY))) {
			viewType = SummaKeys.Constants.ValuePercentage.VIEW_ALWAYS_POSITIVE;
		} else if (Boolean.TRUE.equals(model.get(MULTIPLY_BY_MINUS_ONE_KEY))) {
			viewType = SummaKeys.Constants.ValuePercentage.VIEW_MULTIPLY_BY_MINUS_ONE;
		} else {
			viewType = SummaKeys.Constants.ValuePercentage.VIEW_DEFAULT;
		}
		model.set(CONTAINER_KEY, calculate ? ValuePercentageConfigurationContainer.create(viewType, baseValueHolder, false)
				: ValuePercentageConfigurationContainer.createDefaultNotCalculated(false));
		return true;
	}
}
