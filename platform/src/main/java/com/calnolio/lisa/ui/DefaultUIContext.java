package com.calnolio.lisa.ui;

import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.applicationframe.UIContainer;

import ln.ui_x.XWindow;

import org.jetbrains.annotations.Nullable;

/**
 * The context of user actions in a window of a frame: the window, the frame and the frame's view settings.
 */
public class DefaultUIContext extends AbstractUIContext {

	private final XWindow xWindow;
	private final UIContainer uiContainer;

	public DefaultUIContext(@Nullable XWindow xWindow, @Nullable UIContainer uiContainer) {
		this.xWindow = xWindow;
		this.uiContainer = uiContainer;
	}

	@Override
	public UIContainer getUiContainer() {
		return uiContainer;
	}

	@Override
	public XWindow getXWindow() {
		return xWindow != null ? xWindow : uiContainer == null ? null : uiContainer.getXWindow();
	}

	@Override
	public AppFrameViewConfig getAppFrameViewConfig() {
		return uiContainer == null ? null : uiContainer.getAppFrameViewConfig();
	}
}
