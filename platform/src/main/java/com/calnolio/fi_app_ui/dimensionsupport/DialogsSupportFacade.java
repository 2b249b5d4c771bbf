package com.calnolio.fi_app_ui.dimensionsupport;

import com.calnolio.actor.async.Promise;
import com.calnolio.document.element.window.Surface;

import org.jetbrains.annotations.Nullable;

/**
 * Message dialogs shown by the hosting application on behalf of an app.
 */
public interface DialogsSupportFacade {

	/** Completes with the user's answer. */
	Promise<Boolean> showYesNoDialog(Surface surface, String title, String message);

	Promise<Void> showErrorDialog(Surface surface, String title, String message, @Nullable String details);

	Promise<Void> showInformationDialog(Surface surface, String title, String message);
}
