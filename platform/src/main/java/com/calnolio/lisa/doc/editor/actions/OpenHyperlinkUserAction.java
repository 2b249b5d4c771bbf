/*
 * Wraps one address in a user action labelled for opening a hyperlink. Running it hands the
 * address to the editor's openHyperlink, so the editor decides how the link is opened. The address
 * is fixed when the action is constructed.
 */
package com.calnolio.lisa.doc.editor.actions;

import java.awt.event.ActionEvent;

import com.calnolio.lisa.doc.editor.HTMLEditor;
import com.calnolio.lisa.useraction.AbstractUserAction;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/** Opens a hyperlink of an editor's document through the editor's link handling. */
public class OpenHyperlinkUserAction extends AbstractUserAction {

	private final HTMLEditor editor;
	private final String url;

	public OpenHyperlinkUserAction(@NotNull HTMLEditor editor, @NotNull String url) {
		super(editor.getUIContext(), UIText.DE("Hyperlink \u00f6ffnen"));
		this.editor = editor;
		this.url = url;
	}

	@Override
	protected void execute(ActionEvent e) {
		editor.openHyperlink(url);
	}
}
