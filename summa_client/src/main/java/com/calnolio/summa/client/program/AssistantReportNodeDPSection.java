/*
 * Shows a report node in a detail panel and exports its stored report to an Excel file.
 * initDPSection builds the tab manager, the general form and the layout; activate and deactivate
 * then bind and unbind the link rows, tabs and export hyperlink, so they must follow
 * initDPSection. Clicking the hyperlink runs exportToExcel, which asks for a target, deserializes
 * the report bytes from the model and exports them behind a please-wait dialog. When the export
 * fails with an unexpected IO error, exportWithRetry asks the user to close the file and tries
 * again.
 */
package com.calnolio.summa.client.program;

import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.collection.set.ISet;
import com.calnolio.base.io.OpenTunnelFailedException;
import com.calnolio.fi_report.Report;
import com.calnolio.fi_report.export.ExportConfig;
import com.calnolio.fi_report.export.ExportTypeDefaults;
import com.calnolio.fi_report.export.ReportExporter;
import com.calnolio.fi_report.serialization.ReportSerializationException;
import com.calnolio.fi_report.serialization.ReportSerializationFactory;
import com.calnolio.file.DirectoryPath;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.panelwidgets.PanelLabel;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.util.filehandling.FileUtil;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.lisa.widgets.dialogs.pleasewait.PleaseWaitFactory;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.masterslave.MasterLinkRow;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.sarah.client.task.widgets.TaskableDetailPanelTitleComponent;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;

import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.ui_x.optionpane.Answer;

import org.jetbrains.annotations.NotNull;

public class AssistantReportNodeDPSection extends NonScrollingDPSection
    implements Usable.Callback {
  private final FormPanel generalFormPanel =
      new FormPanel(UIText.DE("Allgemein"), true,
          AssistantReportNodeDPSection.this);
  private final MasterLinkRow masterLinkRow = new MasterLinkRow();
  private final MasterLinkRow postingLinkRow = new MasterLinkRow();
  private final LNHyperlink exportLink =
      new LNHyperlink(AssistantReportExportDialog.EXPORT_TO_EXCEL_LABEL);
  /**
   * Kept in a field so that deactivate removes the very listener instance that activate added; a
   * new lambda in each method would never match, and listeners would pile up on every activation.
   */
  private final ActionListener exportListener = event -> exportToExcel();

  /**
   * Assigned only in initDPSection; setUsableComponents, activate and deactivate dereference it,
   * so they depend on initDPSection having run first.
   */
  private DPSectionTabManager tabManager;

  public Class getDPSectionModelClass() {
    return DefaultDPSectionModel.class;
  }

  @Override
  public void initDPSection() {
    // The tab manager needs its UI built and this section attached before its component is added
    // to the layout below.
    tabManager = createTabManager();
    tabManager.initUI();
    tabManager.initDPSection(AssistantReportNodeDPSection.this);

    buildForm();

    // Rows stack in the order added, so the general form sits above the tabs.
    VerticalFormFlowLayout layout =
        VerticalFormFlowLayout.createForDetailPanel(this);
    layout.addRow(generalFormPanel);
    layout.addRow(tabManager.getUIComponent());
  }

  @NotNull
  @Override
  public UIText getTitle() {
    return UIText.DE("Bericht");
  }

  @Override
  public void setUsableComponents(boolean usable) {
    generalFormPanel.setUsable(usable);
    tabManager.setUsable(usable);
  }

  @Override
  public boolean shouldSetUsable(Usable comp, boolean usable) {
    // Returns usable for any non-hyperlink component and its negation for hyperlinks; for example,
    // a hyperlink with usable false gives true, and one with usable true gives false.
    return !(comp instanceof LNHyperlink) == usable;
  }

  @Override
  public void activate() {
    tabManager.activate();

    // requireNonNull fails fast if activation happens without a detail panel context; each row
    // reads its link from the given model key.
    masterLinkRow.activate(model, "masterLinkContainer",
        Objects.requireNonNull(getDetailPanelContext()));

    postingLinkRow.activate(model, "postingLinkContainer",
        Objects.requireNonNull(getDetailPanelContext()));

    exportLink.addActionListener(exportListener);
  }

  @Override
  public void deactivate() {
    tabManager.deactivate();

    masterLinkRow.deactivate();

    postingLinkRow.deactivate();

    exportLink.removeActionListener(exportListener);
  }

  public boolean refreshPerDPSectionModelOnly() {
    return true;
  }

  /**
   * A new pair of components is built on each call, and the task component gets the model through
   * a supplier, so it reads the field when used rather than when built.
   */
  public DetailPanelTitleComponent[] getTitleComponents() {
    return new DetailPanelTitleComponent[] {
      new TaskableDetailPanelTitleComponent(context, () -> model),
      new ChangeEventDetailPanelTitleComponent(context)
    };
  }

  /**
   * AssistantReportSectionTab is the primary tab and a description tab is added, bound to the
   * model keys "descriptionMediaDocument" and "name".
   */
  private DPSectionTabManager createTabManager() {
    return new DPSectionTabManager(new AssistantReportSectionTab(),
        new DPSectionTab[] {
          new DescriptionDPSectionTab("descriptionMediaDocument", "name")
        });
  }

  /**
   * Column 0 holds captions and column 1 the values, in rows 0 to 4: type, name, the two link
   * rows, and the export action.
   */
  private void buildForm() {
    // general panel
    generalFormPanel.enableToggling("AssistantReportNodeGeneralPanel");
    generalFormPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);

    generalFormPanel.add(0, 0, LNLabel.createCaption(UIText.DE("Typ:")),
        FormPanel.LABEL_WEST);
    PanelLabel typeLabel = new PanelLabel();
    typeLabel.setText(UIText.DE("Bericht"));
    typeLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
    generalFormPanel.add(1, 0, typeLabel, FormPanel.HORIZONTAL_FILL);

    generalFormPanel.add(0, 1, LNLabel.createCaption(UIText.DE("Name:")),
        FormPanel.LABEL_WEST);
    // Bound to the model key "name", so edits go straight into the section model.
    PanelDataField nameField =
        new PanelDataField(context, ln.base_data.text.Name.TYPE);
    nameField.setModelAndKey(model, "name");
    generalFormPanel.add(1, 1, nameField, FormPanel.HORIZONTAL_FILL);
    generalFormPanel.addColToFillIfSpaceAvailable(nameField);

    generalFormPanel.add(0, 2, masterLinkRow.getLabelComponent(),
        FormPanel.LABEL_WEST);
    generalFormPanel.add(1, 2, masterLinkRow.getLinkComponent(),
        FormAlignment.HORIZONTAL_FILL);

    generalFormPanel.add(0, 3, postingLinkRow.getLabelComponent(),
        FormPanel.LABEL_WEST);
    generalFormPanel.add(1, 3, postingLinkRow.getLinkComponent(),
        FormAlignment.HORIZONTAL_FILL);

    generalFormPanel.add(0, 4,
        LNLabel.createCaption(UIText.DE("Aktion:")), FormAlignment.LABEL_WEST);
    generalFormPanel.add(1, 4, exportLink, FormAlignment.HORIZONTAL_FILL);
  }

  private void exportToExcel() {
    // The suggested file name is the global name from the model's "name" value, passed through
    // FileUtil so it is a valid file name.
    String reasonableOutputName =
        FileUtil.makeValidFileName(((NameData) model.getValue("name"))
            .getGlobalName().stringValue());
    ExportTypeDefaults exportType = ExportTypeDefaults.EXCEL;
    AssistantReportExportDialog.Result exportDialogResult =
        AssistantReportExportDialog.ofSaveFileMode(
            exportType, AssistantReportExportDialog.EXPORT_TO_EXCEL_LABEL, reasonableOutputName).
            show(Objects.requireNonNull(context));
    // A canceled dialog ends the export before any exporter is built or report bytes are read.
    if (exportDialogResult.wasDialogCanceled()) {
      return;
    }
    // One export configuration: the chosen directory plus the Excel export type.
    ReportExporter exporter =
        ReportExporter.of(ISet.of(ExportConfig.of(DirectoryPath.of(
            exportDialogResult.getOutputDirectory().getAbsolutePath()), exportType)));

    // Runs under the please-wait dialog and returns true only when the exporter finished; every
    // handled failure shows its own error dialog and returns false.
    Callable<Boolean> exportAction = () -> {
      // The report is deserialized from the model's "report" bytes on each export, inside the
      // task, so that work also happens behind the wait dialog.
      Report report = deserializeReport((byte[]) model.getValue("report"));
      try {
        // Uses the name typed in the dialog if there is one, otherwise the model's report name.
        exporter.execute(new AssistantReportUIContext(), report,
            exportDialogResult.findOutputName().orElse(getReportName()));

        return true;
      } catch (OpenTunnelFailedException e) {
        // Only this reason leads to the retry prompt about an open file; any other reason is
        // reported as an error.
        if (OpenTunnelFailedException.Reason.UNEXPECTED_IO_EXCEPTION
            .equals(e.reason)) {
          return exportWithRetry(exporter, report, exportDialogResult);
        }

        LNExceptionDialogCreator.newDialog(context).withTitle(getTitle())
            .withMessage(LNException.getMessageDataFrom(e))
            .withThrowable(e).show();

        return false;
                        } catch (ReportSerializationException | IOException e) {
                                LNExceptionDialogCreator.newDialog(context).withTitle(getTitle())
                                  .withMessage(LNException.getMessageDataFrom(e))
                                                .withThrowable(e).show();

                                return false;
       }
    };
    try {
      // The callable's Boolean is unboxed here; the success message appears only on true, since
      // each failure has already been reported.
      boolean exportSucceeded =
          (boolean) PleaseWaitFactory.showIfNecessary(context,
              UIText.DE("Die Daten werden exportiert..."), exportAction);
      if (exportSucceeded) {
        LNOptionPane.showInformationMessage(AssistantReportNodeDPSection.this,
            AssistantReportExportDialog.EXPORT_TO_EXCEL_LABEL,
            UIText.DE("Die Datei wurde erfolgreich exportiert!"));
      }
			} catch (ExecutionException e) {
				  LNExceptionDialogCreator.newDialog(context).withTitle(getTitle())
                                    .withMessage(LNException.getMessageDataFrom(e))
                                                        .withThrowable(e).show();
	 }
  }

  /**
   * Asks the user to close the file and, if the answer equals YES, runs the export again. Another
   * unexpected IO failure recurses, so the prompt repeats until the export works, fails for
   * another reason, or the user declines. Declining returns false.
   */
  private boolean exportWithRetry(ReportExporter exporter, Report report,
      AssistantReportExportDialog.Result exportDialogResult)
      throws ExecutionException {
    if (LNOptionPane
        .showOKCancelDialog(
            context.getXWindow(),
            UIText.DE("Nach MS Excel exportieren"),
            UIText
                .textDE(
                    "Die Datei '%1' konnte nicht exportiert werden, da sie geöffnet ist. "
                        + "Bitte schließen Sie die Datei und wiederholen Sie den Vorgang!")
                .param(
                    "%1",
                    Text.safeValueOf(exportDialogResult.findOutputName()
                        .orElse(getReportName()).value)).build())
        .equals(Answer.YES)) {
            try {
                            exporter.execute(new AssistantReportUIContext(), report,
                  exportDialogResult.findOutputName().orElse(getReportName()));

                            return true;
            } catch (OpenTunnelFailedException e) {
                    if (OpenTunnelFailedException.Reason.UNEXPECTED_IO_EXCEPTION.equals(e.reason)) {
                            return exportWithRetry(exporter, report, exportDialogResult);
                    }

                    LNExceptionDialogCreator.newDialog(context).withTitle(getTitle())
                                    .withMessage(LNException.getMessageDataFrom(e))
                                                .withThrowable(e).show();

                    return false;
            } catch (ReportSerializationException | IOException e) {
                    LNExceptionDialogCreator.newDialog(context).withTitle(getTitle())
                                    .withMessage(LNException.getMessageDataFrom(e))
                                                .withThrowable(e).show();

                    return false;
            }
    }

    return false;
  }

  /**
   * Wraps the raw bytes in an IByteList for the serialization factory and casts the result to
   * Report.
   */
  private Report deserializeReport(byte[] report) {
    return (Report) ReportSerializationFactory.fromData(IByteList.of(report));
  }

  /**
   * Fallback output name, built from the text of the model's "name" value.
   */
  private com.calnolio.base.string.Name getReportName() {
    return com.calnolio.base.string.Name.of(((Name) model.get("name")).stringValue());
  }
}
