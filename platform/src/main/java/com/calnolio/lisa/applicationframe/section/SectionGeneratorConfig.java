/*
 * Holds, in final fields, the window, the UI container and the frame's view settings that a
 * SectionGenerator is given along with a SectionClass to build a section.
 */
package com.calnolio.lisa.applicationframe.section;

import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.applicationframe.UIContainer;

import ln.ui_x.XWindow;

/**
 * Where a generated section is shown: its window, its frame and the frame's view settings.
 */
public class SectionGeneratorConfig {

	private final XWindow xWindow;
	private final UIContainer uiContainer;
	private final AppFrameViewConfig appFrameViewConfig;

	/**
	 * No argument is checked for null; each getter returns the very reference passed in here.
	 */
	public SectionGeneratorConfig(XWindow xWindow, UIContainer uiContainer, AppFrameViewConfig appFrameViewConfig) {
		this.xWindow = xWindow;
		this.uiContainer = uiContainer;
		this.appFrameViewConfig = appFrameViewConfig;
	}

	public XWindow getXWindow() {
		return xWindow;
	}

	public UIContainer getUiContainer() {
		return uiContainer;
	}

	public AppFrameViewConfig getAppFrameViewConfig() {
		return appFrameViewConfig;
	}
}
