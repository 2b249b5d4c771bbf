/*
 * Applies a UITextLookAndFeel to a text component: for TEXT_VIEW the field stops being editable
 * and loses its background and border, so it reads as plain text.
 */
package com.calnolio.lisa.widgets.field.datafield.renderinghints.lookandfeel;

import javax.swing.text.JTextComponent;

import com.calnolio.lisa.widgets.field.datafield.renderinghints.RenderingHint;

import org.jetbrains.annotations.NotNull;

/**
 * Gives a field the look of the given kind.
 */
public final class LookAndFeelRenderingHint implements RenderingHint {

	private final UITextLookAndFeel lookAndFeel;

	public LookAndFeelRenderingHint(@NotNull UITextLookAndFeel lookAndFeel) {
		this.lookAndFeel = lookAndFeel;
	}

	@NotNull
	public UITextLookAndFeel getLookAndFeel() {
		return lookAndFeel;
	}

	@Override
	public void applyTo(@NotNull JTextComponent field) {
		// A kind without a case here leaves the field unchanged.
		switch (lookAndFeel) {
			case TEXT_VIEW:
				field.setEditable(false);
				field.setOpaque(false);
				field.setBorder(null);
				break;
		}
	}
}
