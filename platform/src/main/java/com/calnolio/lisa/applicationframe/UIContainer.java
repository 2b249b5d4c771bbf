package com.calnolio.lisa.applicationframe;

import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.ui.UIContext;

import ln.ui_x.XWindow;

import org.jetbrains.annotations.NotNull;

/**
 * A frame that shows sections.
 */
public interface UIContainer extends ln.ui_x.XComponent {

	@NotNull
	SectionManager getSectionManager();

	/** The UI context of the frame, for dialogs and navigation. */
	UIContext getUIContext();

	XWindow getXWindow();

	/** The window of the frame; null while it has none. */
	default XWindow getXWindowOrNull() {
		return getXWindow();
	}

	AppFrameViewConfig getAppFrameViewConfig();
}
