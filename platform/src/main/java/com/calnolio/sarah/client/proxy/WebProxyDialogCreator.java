package com.calnolio.sarah.client.proxy;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reports a failed connection to a web service outside the installation and offers to edit the
 * web proxy right away.
 */
public final class WebProxyDialogCreator {

	private WebProxyDialogCreator() {
	}

	/**
	 * Shows the message with the reason of the failure and asks whether to edit the web proxy; a
	 * yes opens the proxy dialog. May be called from any thread; the dialogs run on the event
	 * thread.
	 */
	public static void showErrorWithAppendedProxyLink(@Nullable UIContext uiContext, @Nullable Data<?> title, @NotNull Data<?> message,
			@Nullable Throwable cause) {
		Runnable show = () -> {
			StringBuilder text = new StringBuilder(ln.base_data.locale.DisplayDataFormatContextManager.toDisplayString(message));
			if (cause != null && cause.getMessage() != null) {
				text.append("\n\n").append(cause.getMessage());
			}
			text.append("\n\nMöchten Sie den Web-Proxy jetzt bearbeiten?");
			if (LNOptionPane.showYesNoDialog(uiContext, title, UIText.DE(text.toString()))) {
				new EditWebProxyUserAction(uiContext).executeNow(new ActionEvent(WebProxyDialogCreator.class, ActionEvent.ACTION_PERFORMED, null));
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			show.run();
		} else {
			SwingUtilities.invokeLater(show);
		}
	}
}
