/*
 * Provides four actions over printable or exportable content, each built with a UI context and run
 * through its execute method. The print, picture-saving and clipboard actions share a
 * ScalablePrintHandler: the print preview takes it directly, while the other two have
 * PrintService.renderPages turn it into page images first. The Excel action writes an
 * ExcelExportObject with an Excel 2007 exporter to a file the user picks. File dialogs and error
 * messages are parented through parentOf, so a context without a window gives dialogs with no
 * owner.
 */
package com.calnolio.lisa.useraction;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import com.calnolio.lisa.excel.export.ExcelExportObject;
import com.calnolio.lisa.excel.export.ExcelExporter;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.print.PrintService;
import com.calnolio.lisa.util.print.ScalablePrintHandler;
import com.calnolio.lisa.widgets.LNKeyStroke;

import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelVersion;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;

/**
 * The common actions on printable content: print, save or copy as a picture, export to Excel.
 */
public final class LisaUserActions {

	private LisaUserActions() {
	}

	/**
	 * Null when the context is missing or has no window; the dialogs then have no owner window.
	 */
	private static java.awt.Component parentOf(UIContext context) {
		return context == null || context.getXWindow() == null ? null : context.getXWindow().getWindow();
	}

	/** Shows the print preview, from which the user prints. */
	public static class PrintUserAction extends AbstractUserAction {

		private final ScalablePrintHandler printHandler;

		/**
		 * @param accelerator the shortcut; null for none
		 */
		public PrintUserAction(UIContext context, ScalablePrintHandler printHandler, LNKeyStroke accelerator) {
			super(context, UIText.DE("Drucken..."), Symbol.PRINT_16);
			this.printHandler = printHandler;
			// A null accelerator stores a null ACCELERATOR_KEY, so the action gets no shortcut.
			setAccelerator(accelerator);
		}

		@Override
		protected void execute(ActionEvent e) {
			// The owner window is looked up only when a context exists, so a null context still
			// opens the preview.
			PrintService.showPrintPreviewDialog(getUIContext() == null ? null : getUIContext().getXWindow(), getUIContext(), printHandler);
		}
	}

	/** Saves the printed pages as PNG pictures; several pages get a number each. */
	public static class SaveAsGraphicUserAction extends AbstractUserAction {

		private final ScalablePrintHandler printHandler;

		public SaveAsGraphicUserAction(UIContext context, ScalablePrintHandler printHandler) {
			super(context, UIText.DE("Als Grafik speichern..."));
			this.printHandler = printHandler;
		}

		@Override
		protected void execute(ActionEvent e) {
			JFileChooser chooser = new JFileChooser();
			chooser.setFileFilter(new FileNameExtensionFilter("PNG", "png"));
			// Cancelling or closing the chooser returns before any page is rendered.
			if (chooser.showSaveDialog(parentOf(getUIContext())) != JFileChooser.APPROVE_OPTION) {
				return;
			}
			String path = chooser.getSelectedFile().getPath();
			// The ".png" suffix is cut off whatever its case, so each file gets it exactly once:
			// "Report.PNG" with three pages gives "Report_1.png" to "Report_3.png", and with one
			// page gives "Report.png".
			String base = path.toLowerCase().endsWith(".png") ? path.substring(0, path.length() - 4) : path;
			BufferedImage[] pages = PrintService.renderPages(printHandler);
			try {
				for (int i = 0; i < pages.length; i++) {
					// The first failing write ends the loop, so pages written before it stay on
					// disk; zero pages write no file.
					ImageIO.write(pages[i], "png", new File(pages.length == 1 ? base + ".png" : base + "_" + (i + 1) + ".png"));
				}
			} catch (IOException ex) {
				// The dialog title is the action's NAME value, the name set in the constructor.
				JOptionPane.showMessageDialog(parentOf(getUIContext()), ex.getMessage(), getValue(NAME).toString(), JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/** Copies the first printed page to the clipboard as a picture. */
	public static class CopyGraphicToClipboardUserAction extends AbstractUserAction {

		private final ScalablePrintHandler printHandler;

		public CopyGraphicToClipboardUserAction(UIContext context, ScalablePrintHandler printHandler) {
			super(context, UIText.DE("Als Grafik in die Zwischenablage kopieren"));
			this.printHandler = printHandler;
		}

		@Override
		protected void execute(ActionEvent e) {
			BufferedImage[] pages = PrintService.renderPages(printHandler);
			// With no rendered pages the clipboard keeps its old contents.
			if (pages.length == 0) {
				return;
			}
			BufferedImage image = pages[0];
			// The transferable offers only the image flavor and hands out this one rendered image.
			// The null owner means nothing is told when the clipboard contents are later replaced.
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
				@Override
				public DataFlavor[] getTransferDataFlavors() {
					return new DataFlavor[] { DataFlavor.imageFlavor };
				}

				@Override
				public boolean isDataFlavorSupported(DataFlavor flavor) {
					return DataFlavor.imageFlavor.equals(flavor);
				}

				@Override
				public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
					if (!isDataFlavorSupported(flavor)) {
						throw new UnsupportedFlavorException(flavor);
					}
					return image;
				}
			}, null);
		}
	}

	/** Writes the export object to an Excel file the user chooses. */
	public static class ExportToExcelUserAction extends AbstractUserAction {

		private final ExcelExportObject exportObject;

		public ExportToExcelUserAction(UIContext context, ExcelExportObject exportObject) {
			super(context, UIText.DE("Nach Excel exportieren..."));
			this.exportObject = exportObject;
		}

		@Override
		protected void execute(ActionEvent e) {
			JFileChooser chooser = new JFileChooser();
			chooser.setFileFilter(new FileNameExtensionFilter("Excel", "xlsx"));
			if (chooser.showSaveDialog(parentOf(getUIContext())) != JFileChooser.APPROVE_OPTION) {
				return;
			}
			File file = chooser.getSelectedFile();
			// The extension is appended only when missing, checked case-insensitively: "Budget"
			// becomes "Budget.xlsx", while "Budget.XLSX" is kept as it is.
			if (!file.getName().toLowerCase().endsWith(".xlsx")) {
				file = new File(file.getPath() + ".xlsx");
			}
			try {
				// Only an ExcelException is shown to the user; any other exception propagates out
				// of execute.
				ExcelExporter.createExporter(ExcelVersion.EXCEL_2007).execute(exportObject, file, false, true);
			} catch (ExcelException ex) {
				JOptionPane.showMessageDialog(parentOf(getUIContext()), ex.getMessage(), getValue(NAME).toString(), JOptionPane.ERROR_MESSAGE);
			}
		}
	}
}
