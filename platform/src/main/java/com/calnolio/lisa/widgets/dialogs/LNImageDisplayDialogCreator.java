/*
 * Wraps the icon in a label padded by ten pixels on each side, puts it in a scroll pane sized to
 * the image and shows it in a simple dialog built from the UI context.
 */
package com.calnolio.lisa.widgets.dialogs;

import com.calnolio.lisa.ui.UIContext;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

import ln.base_data.Data;
import ln.base_data.text.Text;
import ln.ui_x.dialog.DialogBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows an image in a scrollable dialog.
 */
public final class LNImageDisplayDialogCreator {

	private LNImageDisplayDialogCreator() {
	}

	public static void showDialog(@NotNull UIContext context, @NotNull Icon image, @Nullable Data<?> title) {
		JLabel label = new JLabel(image);
		label.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		JScrollPane scrollPane = new JScrollPane(label);
		// The 40 covers the 20 pixels of label border plus a margin, capped at 800×600; a 1000×300
		// image asks for 800×340, so only its width scrolls.
		scrollPane.setPreferredSize(new Dimension(Math.min(image.getIconWidth() + 40, 800), Math.min(image.getIconHeight() + 40, 600)));
		DialogBuilder.forSimple(context).title(title == null ? Text.NIL : title).content(scrollPane).create().show();
	}
}
