package com.calnolio.lisa.widgets.borders;

import com.calnolio.lisa.widgets.layout.FormGap;

import java.awt.Component;

import javax.swing.border.TitledBorder;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The border of a form panel without a frame: the gap of a form panel around the content, with
 * the title above it where one is given.
 */
public class EmptyFormPanelBorder extends TitledBorder {

	public EmptyFormPanelBorder(@NotNull Component component) {
		this(component, null);
	}

	public EmptyFormPanelBorder(@NotNull Component component, @Nullable Data<?> title) {
		super(FormGap.DEFAULT_GAP.createEmptyBorder(true, true, true, true),
				title == null ? "" : DisplayDataFormatContextManager.toDisplayString(title));
		setTitleFont(component.getFont());
	}
}
