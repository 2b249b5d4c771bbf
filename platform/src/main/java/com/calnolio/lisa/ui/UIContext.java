package com.calnolio.lisa.ui;

import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.applicationframe.UIContainer;

import ln.ui_x.XWindow;

/**
 * Where a piece of UI lives: its container, its window and the view settings.
 */
public interface UIContext {

	UIContainer getUiContainer();

	XWindow getXWindow();

	AppFrameViewConfig getAppFrameViewConfig();
}
