/*
 * Shows a modal OK/Cancel dialog in which the user picks a target file and a monthly period range,
 * and returns both with the dialog's cancel flag. showExportDialog builds the instance, which
 * seeds the range chooser from the time-level node's month range and lays out the form. It then
 * wires three callbacks: commit goes through file-name validation, show activates the chooser, and
 * close deactivates it. A commit is accepted only when a name is given, it is not a directory, and
 * the target with the .lntd suffix either does not exist or is writable and the user agrees to
 * overwrite it.
 */
package com.calnolio.summa.client.sections.report;

import com.calnolio.lisa.time.CalendarYearPeriodModel;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNFileNameEditor;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.periodrangechooser.DefaultPeriodRangeChooserModel;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooser;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserConfig;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserModelState;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.awt.Dimension;
import java.io.File;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.Text;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.OKCancelDialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ExportDataDialog {

    /** The period range chooser's data model. */
    private final DefaultPeriodRangeChooserModel periodRangeModel
            = new DefaultPeriodRangeChooserModel(DimensionAccess.getInstance().getPeriodModel());

    /**
     * Monthly chooser bound to periodRangeModel; its model's selection is what
     * getSelectedMonthRange reports after the dialog closes.
     */
    private final PeriodRangeChooser periodRangeChooser
            = new PeriodRangeChooser(
                    CalendarYearPeriodModel.monthly,
                    periodRangeModel,
                    PeriodRangeChooserConfig.createPeriodCountRestriction(-1, Month.periodicity, (byte)0));

    /**
     * Embedded save-file editor offering the lntd extension; the file it returns may still lack
     * the suffix, which withLntdExtension adds when the path is read or checked.
     */
    private final LNFileNameEditor fileNameEditor = LNFileNameEditor.createSaveFileNameEditorEmbedded(UIText.DE("Ziel"),
                                                                                                      UIText.DE("Datei wählen"),
                                                                                                      new String[] {"lntd"});

	/**
	 * Source of the month range that initRange uses as both the available and the preselected
	 * range.
	 */
	private final TimeLevelTreeDataNode timeLevelNode;

	/**
	 * Panel that holds all elements.
	 */
	private FormPanel formPanel = new FormPanel(true);

	/**
	 * UI context the dialog was opened in.
	 */
	private UIContext uiContext;


	/**
	 * Both result entries are filled whether or not the user cancelled, so callers must check the
	 * map's canceled flag before using targetFileName or monthRange. The values are read once show
	 * returns.
	 */
	static ResultMap<String> showExportDialog(UIContext uiContext, @NotNull Data windowTitle, TimeLevelTreeDataNode node) {
		ExportDataDialog dialog = new ExportDataDialog(uiContext, node);
		XOKCancelDialog d = DialogBuilder.forOKCancel(uiContext).owner(uiContext).content(dialog.formPanel)
				.onCommit(dialog::runIfValid).onShow(dialog::activateAndRun).onClose(dialog::onDialogClose)
				.title(windowTitle)
				.create();

		d.show();
		ResultMap map = new ResultMap(d.isCanceled());
		map.set("targetFileName", dialog.getTargetFilePath());
		map.set("monthRange", dialog.getSelectedMonthRange());
		return map;
	}

	/**
	 * timeLevelNode must be assigned before initRange, which reads its month range.
	 */
	private ExportDataDialog(UIContext uiContext, TimeLevelTreeDataNode node) {
		this.uiContext = uiContext;
		this.timeLevelNode = node;
		initRange();
		buildLayout();
	}

	/**
	 * Commit hook: okAction is run only after validateFileName succeeds, so an invalid or declined
	 * target withholds the commit.
	 */
	private void runIfValid(Runnable okAction) {
		if (validateFileName()) {
			okAction.run();
		}
	}

	/**
	 * @return the path of the selected file (always ending with <code>.lntd</code>) or <code>null</code>
	 */
	@Nullable
	private String getTargetFilePath() {
		File file = fileNameEditor.getFile();
		// Returns the absolute path with the suffix ensured, e.g. a chosen file named report
		// becomes .../report.lntd.
		return (file != null) ? withLntdExtension(file) : null;
	}

	private MonthRange getSelectedMonthRange() {
		return periodRangeChooser.getPeriodRangeChooserModel().getSelectedMonthRange();
	}

	/**
	 * The chooser is activated before the framework's own initialization task runs.
	 */
	private void activateAndRun(Runnable initializationTask) {
		activateChooser();
		initializationTask.run();
	}

	private void onDialogClose() {
		deactivateChooser();
	}

	private void activateChooser() {
		periodRangeChooser.activate();
	}

	private void deactivateChooser() {
		periodRangeChooser.deactivate();
	}

	/**
	 * The suffix check is case-sensitive, so a path ending in .LNTD becomes .LNTD.lntd.
	 */
	private static String withLntdExtension(@NotNull File file) {
		String path = file.getAbsolutePath();
		if (!path.endsWith(".lntd")) {
			path += ".lntd";
		}
		return path;
	}
	private boolean validateFileName() {
		String val = fileNameEditor.getFileName();

		// A missing name is rejected with an error message before any file checks.
		if (val == null) {
			LNOptionPane.showErrorMessage(formPanel.getXWindow(),
					UIText.DE("Daten exportieren"),
					UIText.DE("Bitte geben Sie einen Namen ein!"));
			return false;
		}

		// The directory test uses the name as typed, while checkWritable tests the suffixed path.
		File targetFile = new File(val);
		if (targetFile.isDirectory()) {
			LNOptionPane.showErrorMessage(formPanel.getXWindow(),
					UIText.DE("Daten exportieren"),
					UIText.DE("Die Zieldatei darf kein Verzeichnis sein. Bitte geben Sie eine zulässige Datei an!"));
			return false;
		}

		return checkWritable(targetFile);
	}

	/**
	 * Returns false so it can serve directly as checkWritable's result.
	 */
	private boolean showReadOnlyError() {
		LNOptionPane.showErrorMessage(formPanel.getXWindow(),
				UIText.DE("Daten exportieren"),
				UIText.DE("Die Zieldatei ist schreibgeschützt. Bitte geben Sie eine zulässige Datei an!"));
		return false;
	}

	/**
	 * Yes returns true and accepts overwriting the existing file.
	 */
	private boolean confirmOverwrite(String targetName) {
		return LNOptionPane.showYesNoDialog(formPanel.getXWindow(),
				Text.NIL,
				UITextBlock.textDE("Die angegebene Datei '%1' existiert bereits.\nSoll die Datei überschrieben werden?")
						.param("%1", Text.valueOf(targetName))
						.build());
	}

	/**
	 * Tests the suffixed file, which is the one actually written: a file that does not exist
	 * passes without a prompt, a writable one needs overwrite confirmation, and a read-only one
	 * fails with an error.
	 */
	private boolean checkWritable(@NotNull File targetFile) {
		File targetLntd = new File(withLntdExtension(targetFile));
		if (!targetLntd.exists()) {
			return true;
		}

		return targetLntd.canWrite()
				? confirmOverwrite(targetLntd.getName())
				: showReadOnlyError();
	}

	private void initRange() {
		// Available and selected range are both the node's time-level range, so the whole range is
		// preselected.
		PeriodRangeChooserModelState prState = new PeriodRangeChooserModelState(
				timeLevelNode.getTimeLevelMonthRange(),
				timeLevelNode.getTimeLevelMonthRange(),
				Month.periodicity
		);
		periodRangeChooser.getPeriodRangeChooserModel().setPeriodRangeChooserState(prState);
	}


	/**
	 * Builds the UI layout.
	 */
	private void buildLayout() {
		int row = 0;
		FormLayout l = formPanel.getFormLayout();

		l.add(0, row, LNLabel.createCaption(UIText.DE("Datei:")), FormPanel.LABEL_WEST);
		l.add(1, row++, fileNameEditor, FormPanel.HORIZONTAL_FILL);

		l.add(0, row, LNLabel.createCaption(UIText.DE("Zeitraum:")), FormPanel.LABEL_WEST);
		l.add(1, row, periodRangeChooser);

		// Lets the file editor take spare width; the form's preferred width is then doubled to
		// leave room for long paths.
		l.addColumnToFillIfSpaceAvailable(fileNameEditor);
		Dimension d = formPanel.getPreferredSize();
		d.width *= 2;
		formPanel.setPreferredSize(d);
	}
}
