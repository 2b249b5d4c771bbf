package com.calnolio.lisa.widgets;

import java.awt.Component;

import ln.ui_x.XComponent;
import ln.ui_x.XWindow;

import org.jetbrains.annotations.Nullable;

/**
 * An {@link XComponent} that is a Swing component: its window is the one it is shown in.
 */
public interface SwingXComponent extends XComponent {

	@Nullable
	@Override
	default XWindow getXWindowOrNull() {
		return this instanceof Component ? XWindow.ancestorOf((Component) this) : null;
	}
}
