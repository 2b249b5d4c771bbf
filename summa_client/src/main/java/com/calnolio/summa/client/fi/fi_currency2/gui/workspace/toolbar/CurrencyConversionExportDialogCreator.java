/*
 * Builds an OK/Cancel dialog on the shared currency-conversion dialog base that exports the
 * selected conversion tables, data levels and month range to an Excel file. On commit,
 * confirmExport checks the selection and target file and asks about overwriting, then calls
 * exportConversions. That method has the server build the workbook, downloads the returned path
 * into the local file, reports success and schedules opening the file in the background. The
 * commit callback runs only when the export returns true. Both methods derive the same
 * extension-adjusted file from the editor, so the overwrite prompt names the file that is actually
 * written.
 */
package com.calnolio.summa.client.fi.fi_currency2.gui.workspace.toolbar;

import com.calnolio.lib.platform.PlatformUtil;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNFileNameEditor;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessCall;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletRequestAbortController;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.communication.servlet.imdb.CurrencyModelServlet;

import java.awt.Container;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;

import ln.base_concurrency.ThreadPool;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_io_old.util.FileExecutionException;
import ln.base_util.exception.NotSupportedException;
import ln.ui_x.dialog.XOKCancelDialog;

import calnolio.service.excel.ExcelVersion;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CurrencyConversionExportDialogCreator extends AbstractCurrencyConversionDialogBuilder {

	/**
	 * One editor is shared by the layout, confirmExport and exportConversions; its file and Excel
	 * version are read once for the overwrite check and again for the export.
	 */
	private final LNFileNameEditor saveFileNameEditor = LNFileNameEditor.createSaveFileNameEditorForExcelEmbedded((UIText.DE("Ziel")), (UIText.DE("Datei wählen")));
	
	/**
	 * Shows a dialog with a configuration panel for exporting currency conversions.
	 * 
	 * @param uiContext The ui context.
	 * 
	 * @return True if the dialog got canceled, false otherwise.
	 */
	public static boolean showDialog(UIContext uiContext) {
		final CurrencyConversionExportDialogCreator dialogCreator = new CurrencyConversionExportDialogCreator(uiContext);
		// confirmExport becomes the commit handler and receives a Runnable from the builder, which
		// it runs only after a successful export.
		final XOKCancelDialog dialog = dialogCreator.getBuilder(uiContext, dialogCreator).onCommit(dialogCreator::confirmExport).create();
		dialog.show();
		
		return dialog.isCanceled(); 
	}
	
	private CurrencyConversionExportDialogCreator(UIContext _uiContext) {
		super(_uiContext, (UIText.DE("Wechselkurse nach MS Excel exportieren")));
		
		// This calls the override below, which sizes the editor before the base builds its layout;
		// the field initializer has already run, so the editor is non-null here.
		initGUI();
	}

	/**
	 * Checks the input fields for errors, presents confirm messages on problems and export the excel table. 
	 * 
	 */
	private void confirmExport(@NotNull Runnable _runnable) {
		// Every failed check shows an error and returns without running the callback.
		if (getCurrencyConversions().isEmpty()) {
			LNOptionPane.showErrorMessage(getUiContext().getXWindow(), Text.NIL, (UIText.DE("Bitte wählen Sie eine Wechselkurstabelle!")));			
			return;
		}
		
		File targetFile = saveFileNameEditor.getFile();
		ExcelVersion excelVersion = saveFileNameEditor.getSelectedExcelVersion();		
		
		if (!checkTargetFile(targetFile)) {
			return;
		}
		
		assert (targetFile != null);

		// A missing extension is appended before the overwrite prompt, matching what
		// exportConversions writes: for EXCEL_2003 a chosen "rates" is checked as "rates.xls". For
		// EXCEL_2007, "rates.xls" becomes "rates.xls.xlsx". endsWith is case-sensitive, so
		// "RATES.XLS" becomes "RATES.XLS.xls". Names already ending in the right extension fall
		// through to the last branch and are checked unchanged.
		if(excelVersion == ExcelVersion.EXCEL_2003 && !targetFile.getName().endsWith(".xls")){
			File newFile = new File(targetFile.getAbsolutePath()+".xls");
			if(saveFileNameEditor.isOverrideExistingFileRefused(newFile)){
				return;
			}
		} else if (excelVersion == ExcelVersion.EXCEL_2007 && !targetFile.getName().endsWith(".xlsx")){
			File newFile = new File(targetFile.getAbsolutePath()+".xlsx");
			if(saveFileNameEditor.isOverrideExistingFileRefused(newFile)){
				return;
			}
		} else if (saveFileNameEditor.isOverrideExistingFileRefused(targetFile)) {
			return;
		}

		
		// A failed export has already shown its own error, so the callback is skipped.
		if (exportConversions()) {
			_runnable.run();
		}	
   	}
	
	@Override
	protected Container createAdditionalTopComponent() {
		// The export dialog adds nothing above the shared selection controls.
		return null;
	}
	
	@Override
	protected void addBottomComponents(FormLayout formLayout, int _row) {
		// Caption goes in column 0 and the editor in column 1, on the row the base passes in.
		formLayout.add(0, _row, LNLabel.createCaption(UIText.DE("Dateiname:")), FormLayout.LABEL_WEST );
		formLayout.add(1, _row, saveFileNameEditor);
	}
	
	@Override
	protected void initGUI() {
		// Fixes the width at 350 while keeping the editor's own preferred height; this is set
		// before super.initGUI builds the layout.
		saveFileNameEditor.setPreferredSize(new Dimension(350, saveFileNameEditor.getPreferredSize().height));
		
		super.initGUI();
	}
	
	/**
	 * @return True, if checks where successful, false otherwise.
	 */
	private boolean checkTargetFile(@Nullable File _file) {
		// Checks run in order: data level, then a missing file, then a directory; the first
		// failure shows its message and returns false.
		if (hasNoTimeLevels()) {
			LNOptionPane.showErrorMessage(getUiContext().getXWindow(), Text.NIL, UIText.DE("Bitte wählen Sie eine Datenebene!"));
			return false;			
		}
		
		if (_file == null) {
			LNOptionPane.showErrorMessage(getUiContext().getXWindow(), Text.NIL, UIText.DE("Bitte wählen Sie eine Zieldatei!"));
			return false;
		}
		
		if (_file.isDirectory()) {
			LNOptionPane.showErrorMessage(getUiContext().getXWindow(), Text.NIL, UIText.textDE("Das Element '%1' ist ein Ordner. Bitte wählen Sie eine Datei!").param("%1", Text.valueOf(_file.getName())).build());
			return false;
		}
		return true;
	}
	
	/**
	 * Repeats the extension rule from confirmExport so the file written is the one the user
	 * confirmed.
	 */
	private boolean exportConversions() {

		File targetFile = saveFileNameEditor.getFile();
		ExcelVersion excelVersion = saveFileNameEditor.getSelectedExcelVersion();
		assert (targetFile != null);
		
		// Add proper file extension (xls/xlsx, based on selected ExcelVersion)
		if(excelVersion == ExcelVersion.EXCEL_2003 && !targetFile.getName().endsWith(".xls")){
			targetFile = new File(targetFile.getAbsolutePath()+".xls");
		} else if (excelVersion == ExcelVersion.EXCEL_2007 && !targetFile.getName().endsWith(".xlsx")){
			targetFile = new File(targetFile.getAbsolutePath()+".xlsx");
		}

		try {
			final ServletRequestAbortController abortController = new ServletRequestAbortController(getUiContext());
			// The server receives only the selections and Excel version, not the local file name;
			// it returns a server-side path that is downloaded afterwards.
			ServerAccessCall<String> call = () -> ServletAccess.get(CurrencyModelServlet.class, abortController).readAndExportCurrencyConversions(getTimeLevels(), getSelectedMonthRange(), excelVersion, getCurrencyConversions());
			// Runs the call with status updates under the "export" key, using the abort controller
			// created above; the message shows the adjusted local file name.
			String totalPath = ServerAccessUIUtil.executeServerAccessLambdaDisplayingStatusUpdates(getUiContext(), call, UIText.textDE("Die Datei '%1' wird erzeugt...").param("%1", Text.safeValueOf(targetFile.getName())).build(), "export", abortController);
			
			// The download finishes before the success message is shown.
			getAccessBridge().getFileDownloadService().downloadFromServerSynchronously(getUiContext(), totalPath, targetFile, false);
			
			LNOptionPane.showInformationMessage(getUiContext().getUiContainer(), UIText.DE("Wechselkurse exportieren"),
					UIText.DE("Die Wechselkurse wurden erfolgreich exportiert."));
			
			// Opening is scheduled on the thread pool, so this method returns true without waiting
			// for it.
			openExportedFile(targetFile, excelVersion);
						
			return true;	
		} catch (ServerAccessException e) {
			ServerAccessUIUtil.showErrorMessage(getUiContext(), e);
		} catch (IOException e) {
			LNExceptionDialogCreator.newDialog(getUiContext()).withTitle(UIText.DE("Wechselkurse exportieren")).withMessage(LNException.getMessageDataFrom(e)).withThrowable(e).show();
		}

		// Server and I/O errors each show a dialog and reach this line, so the commit callback is
		// not run.
		return false;		
	}

	/**
	 * Runs on a pool thread. The file is opened through the platform shell only when its
	 * lowercased path ends with the version's extension; otherwise nothing happens and no message
	 * appears. Open errors are reported in exception dialogs, after the export has already counted
	 * as successful.
	 */
	private void openExportedFile(File targetFile, ExcelVersion excelVersion) {
		Runnable task = () -> {
			try {
				if (targetFile.getAbsolutePath().toLowerCase().endsWith(excelVersion.getFileExtension())) {
					PlatformUtil.getInstance().execViaShell(targetFile);
				}
			} catch (NotSupportedException e) {
				LNExceptionDialogCreator.newDialog(getUiContext()).withTitle(Text.NIL).withMessage(UIText.textDE("Die Arbeitsmappe '%1' wurde erfolgreich erstellt, beim Öffnen der Mappe ist jedoch folgender Fehler aufgetreten:").param("%1", Text.safeValueOf(targetFile.getName())).build()).withThrowable(e).show();
			} catch (FileExecutionException e) {
				LNExceptionDialogCreator.newDialog(getUiContext()).withTitle(Text.NIL).withMessage(LNException.getMessageDataFrom(e)).withThrowable(e).show();
			}
		};
		
		ThreadPool.getInstance().schedule(task);
	}

	private static SarahAccessBridge getAccessBridge() {
		// Looks up the bridge singleton inside doPrivileged, so the lookup runs with this class's
		// permissions rather than its callers'.
		return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) () -> SarahAccessBridge.getInstance());
	}
}
