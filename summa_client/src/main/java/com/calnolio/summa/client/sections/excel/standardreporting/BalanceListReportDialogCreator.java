package com.calnolio.summa.client.sections.excel.standardreporting;

import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.LNFileNameEditor;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.container.excel.standardreporting.BalanceListReportContainer;
import com.calnolio.summa.shared.container.excel.standardreporting.StandardReportContainer;

import java.awt.Dimension;
import java.io.File;

import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.Text;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.ResultMap;

import calnolio.service.excel.ExcelVersion;

import org.jetbrains.annotations.NotNull;

/**
 * Creates a SuMa5 settings dialog using specific panels for SuMa5 data.
 * Use {@link #showDialogWithConfig(UIContext, AppFrameViewConfig, StandardReportContainer)} for creating the
 * dialog from scratch or {@link #showDialogWithResultMap(UIContext, StandardReportContainer, ResultMap)} for
 * reopening a dialog from the result of an earlier one.
 */
final class BalanceListReportDialogCreator implements StandardReportSettingsDialogCreator {

   /** main panel of this dialog */
   private final LNPanel m_contentPanel;
   /** file editor with excel version chooser for the target file */
   private final LNFileNameEditor m_targetFileEditor;
   /** SuMa5 consolidatable panel with checkboxes for all consolidatable objects */
   private final BalanceListReportConsolidatablePanel m_consolidatablePanel;
   /** SuMa5 settings options panel with various options for the export */
   private final BalanceListReportSettingsOptionsPanel m_settingsOptionsPanel;
   /** container of this dialog */
   private final BalanceListReportContainer container;
   /** boolean if dialog has been cancelled */
   private boolean canceled = false;
   /** the AppFrameViewConfiguration */
   private final AppFrameViewConfig viewConfig;

   /**
    * @param uiContext context of current dialog
    * @param viewConfig view configuration of the program
    * @param settingsBase suggestion for a container object
    * @return result map holding the cancel state, target file, excel version and this creator
    */
   @NotNull
   static ResultMap<String> showDialogWithConfig(UIContext uiContext, AppFrameViewConfig viewConfig,
            StandardReportContainer settingsBase) {

      // Builds a fresh creator whose panels are initialised from the view configuration. The
      // viewConfig must be a ClarkAppFrameViewConfig and settingsBase a
      // BalanceListReportContainer, or the constructor's casts fail.
      BalanceListReportDialogCreator dialogCreator = new BalanceListReportDialogCreator(viewConfig, settingsBase);
      XOKCancelDialog dialog = StandardReportSettingsDialogCreator.createDialogBuilder(dialogCreator, uiContext,
               settingsBase)
               .content(dialogCreator.m_contentPanel)
               .onShow(dialogCreator::onDialogShow)
               .onClose(dialogCreator::onDialogClose)
               .onCancel(dialogCreator::onCancel)
               .create();
      dialog.show();
      // The cancel state comes from the dialog, not from this creator's own canceled flag. Target
      // file and Excel version are read once show() returns.
      ResultMap<String> map = new ResultMap<>(dialog.isCanceled());
      map.set("targetFile", dialogCreator.getTargetFile());
      map.set("excelVersion", dialogCreator.getExcelVersion());
      // The creator is stored so that showDialogWithResultMap can reopen the dialog with the same
      // panels and the selections made so far.
      map.set("creator", dialogCreator);
      return map;
   }

   /**
    * Used for creating a new dialog from a result map used in earlier dialogs.
    * @param uiContext context of current dialog
    * @param settingsBase suggestion for a container object
    * @param resultMap result of an earlier dialog, holding the dialog creator under "creator"
    * @return result map holding the cancel state, target file, excel version and the creator
    */
   @NotNull
   static ResultMap<String> showDialogWithResultMap(UIContext uiContext, StandardReportContainer settingsBase,
            ResultMap<String> resultMap) {
      // Requires the "creator" entry written by an earlier call; any other type throws
      // ClassCastException. The creator keeps the container and panels it was built with, and the
      // view config is not applied again. settingsBase is only handed to the dialog builder.
      BalanceListReportDialogCreator dialogCreator = (BalanceListReportDialogCreator) resultMap.get("creator");
      XOKCancelDialog dialog = StandardReportSettingsDialogCreator.createDialogBuilder(dialogCreator, uiContext,
               settingsBase)
               .content(dialogCreator.m_contentPanel)
               .onShow(dialogCreator::onDialogShow)
               .onClose(dialogCreator::onDialogClose)
               .onCancel(dialogCreator::onCancel)
               .create();
      dialog.show();
      ResultMap<String> map = new ResultMap<>(dialog.isCanceled());
      map.set("targetFile", dialogCreator.getTargetFile());
      map.set("excelVersion", dialogCreator.getExcelVersion());
      map.set("creator", dialogCreator);
      return map;
   }

   /**
    * Private constructor.
    * @param viewConfig view configuration of the program
    * @param container suggestion for a container object
    */
   private BalanceListReportDialogCreator(AppFrameViewConfig viewConfig, StandardReportContainer container) {
      // Order matters: the container and both panels must exist before applyViewConfig and
      // layoutComponents use them. Panels are filled from the config before their initGUI runs.
      this.m_contentPanel = new LNPanel();
      this.m_targetFileEditor = LNFileNameEditor.createSaveFileNameEditorForExcel(UIText.DE("Ziel"),
               UIText.DE("Datei wählen"));
      // The container must be a BalanceListReportContainer; the same object is shared with both
      // panels, so their selections feed validation.
      this.container = (BalanceListReportContainer) container;
      this.viewConfig = viewConfig;
      m_consolidatablePanel = new BalanceListReportConsolidatablePanel((BalanceListReportContainer) container);
      m_settingsOptionsPanel = new BalanceListReportSettingsOptionsPanel((BalanceListReportContainer) container);
      applyViewConfig();
      layoutComponents();
   }

   @Override
   public boolean isCanceled() {
      return canceled;
   }

   @Override
   public boolean validateSettings() {
      UITextBlock validation = buildValidationMessage();
      // NIL means every check passed. Otherwise the single failing message is shown and the dialog
      // is not accepted.
      if (validation.isNIL()) {
         return true;
      }
      LNOptionPane.showErrorMessage(m_contentPanel.getXWindow(), Text.NIL, validation);
      return false;
   }

   public void onCancel(Runnable closeDialog) {
      // The flag is set before the close runs, so isCanceled already reports true while the dialog
      // closes.
      canceled = true;
      closeDialog.run();
   }

   @Override
   public File getTargetFile() {
      return m_targetFileEditor.getFile();
   }

   @Override
   public ExcelVersion getExcelVersion() {
      return m_targetFileEditor.getSelectedExcelVersion();
   }

   private void onDialogShow(Runnable showDialog) {
      // Listeners are only active while the dialog is open. They are registered again on every
      // show, including a reopen, and deregistered on close.
      m_settingsOptionsPanel.registerListeners();
      showDialog.run();
   }

   private void onDialogClose() {
      m_settingsOptionsPanel.deregisterListeners();
   }

   @NotNull
   private UITextBlock buildValidationMessage() {
      // Checks run in a fixed order, and only the first failure is reported. The target file is
      // checked last.
      if (container.getConsolidatableSet().isEmpty()) {
         return UITextBlock.DE("Es ist kein Buchungskreis ausgewählt!\nBitte wählen Sie mindestens einen Buchungskreis aus.");
      }
      if (container.getReportPeriod() == null) {
         return UITextBlock.DE("Es ist kein Zeitraum ausgewählt!\nBitte wählen Sie einen Zeitraum aus.");
      }
      if (container.getTimeLevel() == null) {
         return UITextBlock.DE("Es ist keine Datenebene ausgewählt!\nBitte wählen Sie eine Datenebene aus.");
      }
      if (container.getValuationLevel() == null) {
         return UITextBlock.DE("Es ist keine Bewertungsebene ausgewählt!\nBitte wählen Sie eine Bewertungsebene aus.");
      }
      if (m_targetFileEditor.getFile() == null) {
         return UITextBlock.DE("Es ist keine Zieldatei ausgewählt!\nBitte wählen Sie eine Zieldatei aus.");
      }
      return UITextBlock.NIL; //validation successful otherwise
   }

   private void layoutComponents() {
      // Only the width is fixed, at 400; the editor keeps its own preferred height.
      m_targetFileEditor.setPreferredSize(new Dimension(400, m_targetFileEditor.getPreferredSize().height));
      m_settingsOptionsPanel.initGUI();
      m_consolidatablePanel.initGUI();

      m_contentPanel.setBackground(LookAndFeel.COLOR_APPLICATION_BACKGROUND_BLUE);
      FormLayout flayout = FormLayout.createEmbeddedDefault(m_contentPanel);
      // Row 0 is the target editor spanning both columns. Row 1 holds the consolidatable panel in
      // column 0 and the options panel in column 1.
      flayout.add(0, 0, 2, 1, m_targetFileEditor, FormLayout.HORIZONTAL_FILL);
      flayout.add(1, 1, m_settingsOptionsPanel.getPanel(), FormLayout.BOTH_FILL);
      flayout.add(0, 1, m_consolidatablePanel.getPanel(), FormLayout.BOTH_FILL);

      // Extra width goes 70% to the consolidatable column and 30% to the options column. Only
      // column 0 is allowed to shrink when space is short, and only row 1 grows vertically.
      flayout.addColumnToFillIfSpaceAvailable(0, 0.7d);
      flayout.addColumnToFillIfSpaceAvailable(1, 0.3d);
      flayout.setColumnToCrunchIfNecessary(0, 10);
      flayout.addRowToFillIfSpaceAvailable(1);
   }

   private void applyViewConfig() {
      m_settingsOptionsPanel.initFromConfig((ClarkAppFrameViewConfig) viewConfig);
      m_consolidatablePanel.addFirstEnabledConsolidatable((ClarkAppFrameViewConfig) viewConfig);
   }
}
