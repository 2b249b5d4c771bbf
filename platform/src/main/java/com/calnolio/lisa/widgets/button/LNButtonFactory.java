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

	/** A button that opens a selection (e.g. of a file): the text followed by an ellipsis. */
	public static LNButton createButtonSelection(@org.jetbrains.annotations.NotNull ln.base_data.Data<?> text) {
		LNButton button = new LNButton(UIText.GLOBAL(ln.base_data.locale.DisplayDataFormatContextManager.toDisplayString(text) + "..."));
		button.setToolTipText(ln.base_data.locale.DisplayDataFormatContextManager.toDisplayString(text));
		return button;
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
	/**
	 * A print button whose menu offers printing and the export into an Excel file.
	 */
	public static LNButton createPrintSectionButton(UIContext context, ScalablePrintHandler printHandler,
			com.calnolio.lisa.excel.export.ExcelExportObjectHandler excelHandler, boolean withText) {
		LNButton button = LNButton.createToolbarButton(withText ? UIText.DE("Drucken") : Text.NIL, Symbol.PRINT_16, UIText.DE("Drucken"));
		button.addActionListener(e -> {
			javax.swing.JPopupMenu menu = new javax.swing.JPopupMenu();
			javax.swing.JMenuItem print = new javax.swing.JMenuItem("Drucken ...");
			print.addActionListener(a -> PrintService.showPrintPreviewDialog(XWindow.ancestorOf(button), context, printHandler));
			javax.swing.JMenuItem export = new javax.swing.JMenuItem("Nach Excel exportieren ...");
			export.addActionListener(a -> exportToExcel(context, button, excelHandler));
			menu.add(print);
			menu.add(export);
			menu.show(button, 0, button.getHeight());
		});
		return button;
	}

	private static void exportToExcel(UIContext context, Component owner,
			com.calnolio.lisa.excel.export.ExcelExportObjectHandler excelHandler) {
		java.io.File file = com.calnolio.lisa.util.filehandling.LisaFileSupport.displaySaveFileChooser(new String[] {"xlsx"},
				UIText.DE("Nach Excel exportieren"), XWindow.ancestorOf(owner));
		if (file == null) {
			return;
		}
		try {
			com.calnolio.lisa.excel.export.ExcelExporter.createExporter(calnolio.service.excel.ExcelVersion.EXCEL_2007)
					.execute(excelHandler.getExcelExportObject(), file, true, true);
		} catch (calnolio.service.excel.ExcelException ex) {
			com.calnolio.lisa.widgets.LNOptionPane.showErrorMessage(owner, UIText.DE("Nach Excel exportieren"),
					UIText.DE(ex.getMessage() == null ? ex.toString() : ex.getMessage()));
		}
	}

	public static LNButton createPrintSectionButton(UIContext context, ScalablePrintHandler printHandler, Component owner, boolean withText) {
		LNButton button = LNButton.createToolbarButton(withText ? UIText.DE("Drucken") : Text.NIL, Symbol.PRINT_16, UIText.DE("Drucken"));
		button.addActionListener(e -> PrintService.showPrintPreviewDialog(owner == null ? null : XWindow.ancestorOf(owner), context, printHandler));
		return button;
	}
}
