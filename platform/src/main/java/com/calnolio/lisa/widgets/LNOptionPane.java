package com.calnolio.lisa.widgets;

import java.awt.Component;

import javax.swing.JOptionPane;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.Nullable;

/**
 * Message boxes with data values for title and message.
 */
public final class LNOptionPane {

	private LNOptionPane() {
	}

	public static void showErrorMessage(@Nullable Component parent, @Nullable Data<?> title, @Nullable Data<?> message) {
		JOptionPane.showMessageDialog(parent, DisplayDataFormatContextManager.toDisplayString(message),
				DisplayDataFormatContextManager.toDisplayString(title), JOptionPane.ERROR_MESSAGE);
	}
}
