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

	/** The navigation history of the container's window. */
	default com.calnolio.lisa.applicationframe.navigation.NavigationManager getNavigationManager() {
		return com.calnolio.lisa.applicationframe.navigation.NavigationManager.of(this);
	}

	XWindow getXWindow();

	/** The window of the frame; null while it has none. */
	default XWindow getXWindowOrNull() {
		return getXWindow();
	}

	AppFrameViewConfig getAppFrameViewConfig();

	/** The login name of the user working in the frame. */
	@NotNull
	default String getUsername() {
		return com.calnolio.sarah.client.communication.SarahAccessBridge.getInstance().getUserName();
	}

	/** The dialog of the financial view configurations open in this frame; empty while none is open. */
	@NotNull
	java.util.Optional<com.calnolio.lisa.panelwidgets.DefaultExplorerDetailSectionDialogCreator> getFinancialConfigDialog();

	/** Registers the dialog of the financial view configurations opened in this frame; null when it is closed. */
	void setFinancialConfigDialog(@org.jetbrains.annotations.Nullable com.calnolio.lisa.panelwidgets.DefaultExplorerDetailSectionDialogCreator dialog);
}
