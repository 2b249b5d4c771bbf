package com.calnolio.lisa.widgets;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

/**
 * Binds shortcuts to components: a key accelerator fires an action listener, a focus accelerator
 * moves the focus to the component. Both work while the component's window has the focus.
 */
public final class LNKeyStrokeManager {

	private LNKeyStrokeManager() {
	}

	public static void addKeyAccelerator(JComponent component, LNKeyStroke keyStroke, ActionListener listener) {
		addKeyAccelerator(component, keyStroke, "accelerator:" + keyStroke.getKeyText(), listener);
	}

	/**
	 * The action command of the fired event is the given command.
	 */
	public static void addKeyAccelerator(JComponent component, LNKeyStroke keyStroke, String command, ActionListener listener) {
		component.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke.getKeyStroke(), command);
		component.getActionMap().put(command, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (component.isShowing() && component.isEnabled()) {
					listener.actionPerformed(new ActionEvent(component, ActionEvent.ACTION_PERFORMED, command, e.getWhen(), e.getModifiers()));
				}
			}
		});
	}

	public static void addFocusAccelerator(JComponent component, LNKeyStroke keyStroke) {
		addKeyAccelerator(component, keyStroke, "focus:" + keyStroke.getKeyText(), e -> component.requestFocusInWindow());
	}
}
