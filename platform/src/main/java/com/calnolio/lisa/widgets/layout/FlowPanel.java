package com.calnolio.lisa.widgets.layout;

import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * A panel showing components in one row from the left, with a gap between them.
 */
public class FlowPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	public FlowPanel(int gap, @NotNull Component[] components) {
		super(new FlowLayout(FlowLayout.LEFT, gap, 0));
		for (Component component : components) {
			add(component);
		}
	}
}
