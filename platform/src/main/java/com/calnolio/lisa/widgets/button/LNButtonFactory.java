package com.calnolio.lisa.widgets.button;

import java.awt.Component;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.print.PrintService;
import com.calnolio.lisa.util.print.ScalablePrintHandler;
import com.calnolio.lisa.widgets.LNButton;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.ui_x.XWindow;

/**
 * The standard toolbar buttons; the caller adds what they do, except for the print button.
 */
public final class LNButtonFactory {

	private LNButtonFactory() {
	}

	/** The button that opens the expand/collapse menu of a tree. */
	public static LNButton createShowExpansionControlButton() {
		return LNButton.createToolbarButton(Text.NIL, Symbol.FOLDER_EXPANSION_CONTROL_16, UIText.DE("Ebenen auf- und zuklappen"));
	}

	public static LNButton createExpandAllButton() {
		return LNButton.createToolbarButton(Text.NIL, Symbol.FOLDER_EXPANSION_CONTROL_16, UIText.DE("Alle Ebenen aufklappen"));
	}

	public static LNButton createCollapseAllButton() {
		return LNButton.createToolbarButton(Text.NIL, Symbol.FOLDER_EXPANSION_CONTROL_16, UIText.DE("Alle Ebenen zuklappen"));
	}

	public static LNButton createAddRowButton() {
		return LNButton.createToolbarButton(Text.NIL, Symbol.ROW_ADD_16, UIText.DE("Zeile hinzufügen"));
	}

	public static LNButton createDeleteRowButton() {
		return LNButton.createToolbarButton(Text.NIL, Symbol.ROW_DELETE_16, UIText.DE("Zeile entfernen"));
	}

	/**
	 * A button that shows the print preview of the handler.
	 *
	 * @param owner    the component whose window owns the preview
	 * @param withText whether the button shows "Drucken" besides its symbol
	 */
	public static LNButton createPrintSectionButton(UIContext context, ScalablePrintHandler printHandler, Component owner, boolean withText) {
		LNButton button = LNButton.createToolbarButton(withText ? UIText.DE("Drucken") : Text.NIL, Symbol.PRINT_16, UIText.DE("Drucken"));
		button.addActionListener(e -> PrintService.showPrintPreviewDialog(owner == null ? null : XWindow.ancestorOf(owner), context, printHandler));
		return button;
	}
}
