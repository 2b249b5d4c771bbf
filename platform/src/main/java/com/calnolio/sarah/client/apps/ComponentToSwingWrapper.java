package com.calnolio.sarah.client.apps;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import com.calnolio.document.element.component.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows an app component in Swing.
 */
public class ComponentToSwingWrapper extends JPanel {

	@Nullable
	private Component component;

	public ComponentToSwingWrapper() {
		super(new BorderLayout());
		setOpaque(false);
	}

	/** Shows the component (in place of one shown before). */
	public void initUI(@NotNull Component component) {
		removeAll();
		this.component = component;
		add(component.getView(), BorderLayout.CENTER);
		revalidate();
		repaint();
	}

	/** The component shown. */
	@NotNull
	protected Component component() {
		if (component == null) {
			throw new IllegalStateException("no component shown");
		}
		return component;
	}

	/** Removes the component; the wrapper shows nothing afterwards. */
	public void destroy() {
		removeAll();
		component = null;
		revalidate();
		repaint();
	}
}
