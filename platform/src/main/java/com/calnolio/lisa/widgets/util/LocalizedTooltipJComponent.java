package com.calnolio.lisa.widgets.util;

import javax.swing.JComponent;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Something shown by a component whose tool tip is a data value, shown in the display language.
 */
public interface LocalizedTooltipJComponent {

	/** The component shown. */
	@NotNull
	JComponent getJComponent();

	/** Shows the data value as tool tip; null or NIL for none. */
	default void setLocalizedToolTip(@Nullable Data<?> toolTip) {
		getJComponent().setToolTipText(toolTip == null || toolTip.isNIL() ? null : DisplayDataFormatContextManager.toDisplayString(toolTip));
	}
}
