/*
 * Shows the detail section for an executable folder node, which either runs all subordinate
 * elements or exports every subsidiary report that the server returns for the node to Excel. On
 * activation, updateExecuteHyperlink calls getExecuteButtonText, which calls refreshReports to
 * reload reportContainers from the server. That list then decides both the hyperlink label and
 * which path executeAction takes. The export path asks for an output directory and confirms
 * overwriting, then runs the export in a Callable behind a please-wait dialog, recording one flag
 * per report written. If a report's output cannot be opened because of an unexpected IO error, the
 * user is offered a retry until it succeeds or they cancel.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.consolidatedstatement;

import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.collection.set.ISet;
import com.calnolio.base.io.OpenTunnelFailedException;
import com.calnolio.base.string.Name;
import com.calnolio.fi_report.Report;
import com.calnolio.fi_report.export.ExportConfig;
import com.calnolio.fi_report.export.ExportTypeDefaults;
import com.calnolio.fi_report.export.ReportExporter;
import com.calnolio.fi_report.serialization.ReportSerializationException;
import com.calnolio.fi_report.serialization.ReportSerializationFactory;
import com.calnolio.file.JdkFileBridge;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.util.filehandling.FileUtil;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.RowFormatChooser;
import com.calnolio.lisa.widgets.SymbolChooser;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.lisa.widgets.dialogs.pleasewait.PleaseWaitFactory;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.AppsServlet;
import com.calnolio.sarah.shared.container.excel.ReportExportContainer;
import com.calnolio.summa.client.program.AbstractTaskableNodeDPSection;
import com.calnolio.summa.client.program.AssistantReportExportDialog;
import com.calnolio.summa.client.program.AssistantReportUIContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.ui_x.optionpane.Answer;

import org.jetbrains.annotations.Nullable;

public class MultidimensionalTaskableFolderNodeDPSection extends AbstractTaskableNodeDPSection
{

	/** symbol chooser */
	private SymbolChooser symbolChooser;

	/** layout chooser */
	private RowFormatChooser rowFormatChooser;

	/**
	 * Sits in the same form cell as the execute hyperlink, with opposite visibility, so only one
	 * of the two is shown.
	 */
	private final LNLabel infoLabel = new LNLabel(UIText.GLOBAL("-"));

	/** Container for reports */
	private final List<ReportExportContainer> reportContainers = new ArrayList<>();

	public MultidimensionalTaskableFolderNodeDPSection()
	{
		super(UIText.NIL);
	}

	public Class getDPSectionModelClass()
	{
		return MultidimensionalTaskableFolderNodeDPSectionModel.class;
	}

	@Nullable
	public HelpID getHelpID()
	{
		return HelpID.create("MultidimensionalTaskableFolderDPSection");
	}

	@Override
	protected boolean isValidConfiguration()
	{
		return true;
	}

	@Override
	protected void completeInitDPSection()
	{

		// create symbol Chooser
		symbolChooser = new SymbolChooser((byte) 3, getDPSectionModel(), "symbol");

		// create layout/format Chooser
		rowFormatChooser = new RowFormatChooser(getDPSectionModel(), "rowFormatID");

		buildForm();
	}

	@Override
	protected void completeActivate()
	{
		// Reloads the report list on every activation, so the label and the later execute path
		// match the server's current answer.
		updateExecuteHyperlink();
	}

	@Override
	protected void completeDeactivate()
	{
		// Nothing to do
	}

	@Override
	protected DPSectionTabManager createDPSectionTabManager()
	{
		// The execution configuration tab is the main tab; the subordinate elements and
		// description tabs follow it.
		return new DPSectionTabManager(new ExecutionConfigurationDPSectionTab(),
				new DPSectionTab[]{ new SubordinateElementsDPSectionTab(), new DescriptionDPSectionTab(
						"descriptionMediaDocument", "name") });
	}

	@Override
	protected void executeAction()
	{
		// Example: if the last refresh returned 3 containers, this exports them; if it returned 0
		// or failed, it opens the execution dialog instead.
		if (hasReportContainers())
		{
			exportToExcel();
		}
		else
		{
			showExecutionDialog();
		}
	}

	private boolean refreshReports()
	{
		try
		{
			// The list is cleared before the call, so a ServerAccessException leaves it empty and
			// execution falls back to running the elements.
			reportContainers.clear();
			List<ReportExportContainer> reports = ServletAccess.get(AppsServlet.class).readSubsidiaryReports(
					getObjectID());
			reportContainers.addAll(reports);
		}
		catch (ServerAccessException e)
		{
			// The error is only shown and not rethrown, so the method still returns normally with
			// false.
			LNExceptionDialogCreator.newDialog(context).withTitle(UIText.DE("Aktualisieren (DE:Update)"))
					.withMessage(e.getMessageData()).withThrowable(e).show();
		}

		return hasReportContainers();
	}

	private void buildForm()
	{
		addTypComponent();
		addNameComponent();

		// symbol chooser
		addLabelWithComponentRow(UIText.DE("Symbol:"), symbolChooser, FormAlignment.HORIZONTAL_FILL);
		addLabelWithComponentRow(UIText.DE("Formatierung:"), rowFormatChooser, FormAlignment.HORIZONTAL_FILL);

		addExecutionComponents();
		addInfoLabel();
	}

	private void updateExecuteHyperlink()
	{
		// The label text is still computed when there are no children, so the server is queried on
		// each activation either way.
		boolean showExecuteHyperlink = hasChildren();
		getExecuteHyperlink().setText(getExecuteButtonText());
		getExecuteHyperlink().setVisible(showExecuteHyperlink);
		infoLabel.setVisible(!showExecuteHyperlink);
	}

	private UIText getExecuteButtonText()
	{
		if(refreshReports())
		{
			return UIText.DE("Alle untergeordneten Berichte nach MS Excel exportieren");
		}
		else
		{
			return UIText.DE("Alle untergeordneten Elemente ausführen");
		}
	}

	private boolean hasReportContainers()
	{
		return !reportContainers.isEmpty();
	}

	private void addInfoLabel()
	{
		// Looks up the hyperlink's grid cell in its parent FormPanel; addExecutionComponents must
		// have run first so the hyperlink already has that parent.
		int row = ((FormPanel) getExecuteHyperlink().getParent()).getFormLayout().getRowOfComponent(getExecuteHyperlink());
		int column = ((FormPanel) getExecuteHyperlink().getParent()).getFormLayout().getColumnOfComponent(
				getExecuteHyperlink());
		((FormPanel) getExecuteHyperlink().getParent()).add(column, row, infoLabel, FormAlignment.HORIZONTAL_FILL);
	}

	private void exportToExcel()
	{
		// Without a context nothing is shown or exported.
		if(context != null)
		{
			AssistantReportExportDialog exportDialog = AssistantReportExportDialog.ofSaveDirectoryMode(
					ExportTypeDefaults.EXCEL, AssistantReportExportDialog.EXPORT_TO_EXCEL_LABEL);
			AssistantReportExportDialog.Result result = exportDialog.show(context);

			if(!result.wasDialogCanceled())
			{
				// Only a directory that was confirmed in the dialog reaches the export.
				exportAllReports(result.getOutputDirectory());
			}
		}
	}

	private void showExecutionDialog()
	{
		final Boolean continueOnError = (Boolean) model.get("continueExecutionOnError");
		final NameData executionConfigurationNode = (NameData) model.get("name");
		assert context != null;
		AssistantExecutionDialogCreator.showDialog(getDetailPanelContext(), executionConfigurationNode,
				(TreeDataNode) context.getCurrentExplorerNode(), getStateCommunicator(), continueOnError,
				new ChangeEventStateUpdater(context.getCurrentExplorerNode(), context));
	}

	private void exportAllReports(final File outputDirectory)
	{
		// One exporter with a single Excel config for the chosen directory serves the whole batch;
		// each report is written under its own name.
		final ReportExporter reportExporter = ReportExporter.of(ISet.of(ExportConfig.of(
				JdkFileBridge.toYdkDirectoryPath(outputDirectory.toURI()), ExportTypeDefaults.EXCEL)));

		// Answering No ends the method without exporting anything.
		if (LNOptionPane.showYesNoDialog(getXWindow(),
				AssistantReportExportDialog.EXPORT_TO_EXCEL_LABEL,
				UIText.DE("Sie exportieren alle untergeordneten Berichte nach MS Excel. Bestehende Dateien werden überschrieben. Möchten Sie fortfahren?"))
		)
		{
			// Runs inside the please-wait dialog and returns one true per report written, so the
			// list length is the success count.
			Callable<List<Boolean>> export = () -> {
				List<Boolean> exportSuccessFlags = new ArrayList<>();
				try
				{
					for (ReportExportContainer rc : reportContainers)
					{
						// The report name is made into a valid file name before it is used as the
						// export name.
						String reportName = FileUtil.makeValidFileName(rc.getReportName());
						Report reportData = deserializeReport(rc.getReportData());

						try
						{
							exportReport(reportExporter, reportData, reportName);
							exportSuccessFlags.add(true);
						}
						catch (OpenTunnelFailedException openTunnelFailedException)
						{
							// Only an unexpected IO error leads to the retry prompt; any other
							// reason is rethrown.
							if (OpenTunnelFailedException.Reason.UNEXPECTED_IO_EXCEPTION
									.equals(openTunnelFailedException.reason))
							{
								retryExportReport(reportExporter, reportData, reportName,
										exportSuccessFlags);
							}
							else
								throw openTunnelFailedException;
						}

					}
				}
				catch (ReportSerializationException | IOException caughtException)
				{
					LNExceptionDialogCreator.newDialog(context).withTitle(getTitle())
							.withMessage(LNException.getMessageDataFrom(caughtException))
							.withThrowable(caughtException)
							.show();
				}

				return exportSuccessFlags;
			};

			try
			{
				// Failures that escape the callable arrive here as an ExecutionException.
				List<Boolean> exportSuccessFlags = PleaseWaitFactory.showIfNecessary(context,
						UIText.DE("Die Daten werden exportiert..."), export);

				// An empty list means nothing was written, for example when the first report
				// failed or its retry was cancelled, so no success message is shown.
				if (exportSuccessFlags.isEmpty())
				{
					return;
				}

				UIText exportDialogTitle = AssistantReportExportDialog.EXPORT_TO_EXCEL_LABEL;
				// The count is of successes, not of reports: with 1 flag the singular message is
				// shown, and with 3 flags the plural one.
				Boolean isSingleMessage = exportSuccessFlags.size() == 1;

				Data exportToExcelTranslation = UIText.iif(isSingleMessage)
						.thenDE("Die Datei wurde erfolgreich exportiert!")
						.otherwise("Die Dateien wurden erfolgreich exportiert!")
						.build();

				LNOptionPane.showInformationMessage(this, exportDialogTitle, exportToExcelTranslation);
			}
			catch (ExecutionException caughtException)
			{
				LNExceptionDialogCreator.newDialog(context).withTitle(getTitle())
						.withMessage(Text.valueOf(caughtException.getMessage()))
						.withThrowable(caughtException)
						.show();
			}
		}
	}

	/**
	 * Asks the user to close the open file. Only an Answer.YES response retries; any other answer
	 * adds no flag, and the caller's loop moves on to the next report.
	 */
	private void retryExportReport(final ReportExporter reportExporter, final Report reportData,
			final String reportName, final List<Boolean> exportSuccessFlags)
			throws ReportSerializationException, IOException
	{
		Answer responseAnswer = LNOptionPane.showOKCancelDialog(context.getXWindow(),
				UIText.DE("Nach MS Excel exportieren"),
				UIText.textDE("Die Datei '%1' konnte nicht exportiert werden, da sie geöffnet ist. Bitte schließen Sie die Datei und wiederholen Sie den Vorgang!")
						.param("%1", Text.safeValueOf(reportName)).build());

		if (responseAnswer.equals(Answer.YES))
		{
			try
			{
				exportReport(reportExporter, reportData, reportName);
				exportSuccessFlags.add(true);
			}
			catch (OpenTunnelFailedException openTunnelFailedException)
			{
				if (OpenTunnelFailedException.Reason.UNEXPECTED_IO_EXCEPTION
						.equals(openTunnelFailedException.reason))
				{
					// Recurses while the file stays locked, so the prompt repeats until the export
					// succeeds or the user cancels.
					retryExportReport(reportExporter, reportData, reportName, exportSuccessFlags);
				}
				else
					throw openTunnelFailedException;
			}
		}
	}

	private void exportReport(final ReportExporter reportExporter, final Report reportData,
			final String reportName) throws IOException
	{
		// A new UI context is created for each report, and the sanitized file name is passed as
		// the export name.
		reportExporter.execute(new AssistantReportUIContext(), reportData, Name.of(reportName));
	}

	private Report deserializeReport(final byte[] reportBytes) throws ReportSerializationException
	{
		// Wraps the raw bytes and deserializes them; the cast requires the serialized object to be
		// a Report.
		return (Report) ReportSerializationFactory.fromData(IByteList.of(reportBytes));
	}
}
