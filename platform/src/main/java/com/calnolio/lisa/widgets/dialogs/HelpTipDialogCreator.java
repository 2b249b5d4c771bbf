package com.calnolio.lisa.widgets.dialogs;

import com.calnolio.lisa.doc.MediaDocumentSource;
import com.calnolio.lisa.ui.UIContext;

import java.awt.Component;

import ln.base_data.Data;
import ln.ui_x.XWindow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows a help tip: a short document about an element, next to the component it was asked for.
 */
public final class HelpTipDialogCreator {

	private static final int WIDTH = 420;
	private static final int HEIGHT = 260;

	private HelpTipDialogCreator() {
	}

	/**
	 * Shows the document of the source modally.
	 *
	 * @param owner   the component the tip belongs to; its window owns the dialog
	 * @param context the UI context, used when the owner is not in a window
	 * @param title   the title, usually the name of the element explained
	 */
	public static void showDialog(@Nullable Component owner, @Nullable UIContext context, @Nullable Data<?> title,
			@NotNull MediaDocumentSource source) {
		XWindow window = owner == null ? null : XWindow.ancestorOf(owner);
		MediaDocumentDialogCreator.showDialog(window, context, title, source.getMediaDocument(), WIDTH, HEIGHT, true);
	}
}
