package com.calnolio.lisa.widgets.field.datafield.renderinghints;

import javax.swing.text.JTextComponent;

import org.jetbrains.annotations.NotNull;

/**
 * Changes how a data field shows its value.
 */
@FunctionalInterface
public interface RenderingHint {

	void applyTo(@NotNull JTextComponent field);
}
