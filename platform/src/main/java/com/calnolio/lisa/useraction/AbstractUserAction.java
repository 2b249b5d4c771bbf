package com.calnolio.lisa.useraction;

import com.calnolio.lisa.ui.UIContext;

import ln.base_data.Data;
import ln.ui_x.XWindow;
import ln.base_data.other.Symbol;

/**
 * A user action that runs in a UI context (for its dialogs and windows).
 */
public abstract class AbstractUserAction extends UserAction {

	private final UIContext uiContext;

	protected AbstractUserAction(UIContext uiContext, Data<?> name) {
		super(name);
		this.uiContext = uiContext;
	}

	protected AbstractUserAction(UIContext uiContext, Data<?> name, Symbol symbol) {
		super(name, symbol);
		this.uiContext = uiContext;
	}

	public UIContext getUIContext() {
		return uiContext;
	}

	/** The window of the UI context, as owner of the action's dialogs; null without one. */
	public XWindow getOwner() {
		return uiContext == null ? null : uiContext.getXWindow();
	}
}
