/*
 * Builds a report detail-panel section that gathers export settings into the section model: a time
 * level under "timelevel", valuation levels under "valuationlevelList", organisation elements with
 * per-row currency and checkbox options under "consolidationUnitElementList", and workspaces under
 * "workspaceElementContainerList". While the section is active, one property listener on those
 * four keys calls validityChanged, so each edit re-runs validation. When the export is started,
 * buttonAction shows an export dialog and stores the target file path and month range.
 * generateReport then sends them, with the current explorer node's object ID, to the report
 * servlet, and handleResultContainer downloads the zipped result to that path or shows an error.
 * The timeLevelField is created in fillCommonLayout, so that must run before initDPSection,
 * activate or deactivate use it.
 */
package com.calnolio.summa.client.sections.report;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.UserViewConfigSelectionFieldPopupSizeController;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.combobox.DefaultTreeSelectionFieldModel;
import com.calnolio.lisa.widgets.combobox.SelectionFieldValidator;
import com.calnolio.lisa.widgets.combobox.SimpleTreeSelectionField;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;
import com.calnolio.lisa.widgets.combobox.TreeSelectionValidator;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.listeditor.AbstractPanelModelListEditorModel;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.SimplePanelModelListEditorModel;
import com.calnolio.lisa.widgets.table.DefaultLNCellContentFormatter;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNCellInfo;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.treetable.LNTreeTableControlModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableFormatModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableModel;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.lisa.widgets.treetable.SortedLNTreeTableModel;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessCall;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletRequestAbortController;
import com.calnolio.sarah.client.report.AbstractReportDPSection;
import com.calnolio.sarah.client.sections.PartialTreeDataModel;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.sarah.client.view.TreeViewModel;
import com.calnolio.sarah.shared.communication.datamodel.WorkspaceAccessFilteredDataModelGenerator;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.ReportServlet;
import com.calnolio.sarah.shared.container.report.ExceptionReportResultContainer;
import com.calnolio.sarah.shared.container.report.LNTDExportAdditionalParams;
import com.calnolio.sarah.shared.container.report.ReportResultContainer;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.workspace.WorkspaceElementTreeDataNode;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.organisationelement.OrganisationElementSelectionField;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.organisationelement.OrganisationElementSelectionFieldConfig;
import com.calnolio.summa.client.fi.fi_currency2.CurrencyClientUtil;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.widgets.TimeLevelSelectionField;
import com.calnolio.summa.client.widgets.TimeLevelSelectionFieldConfig;
import com.calnolio.summa.client.widgets.ValuationLevelSelectionField;
import com.calnolio.summa.client.widgets.ValuationLevelSelectionFieldConfig;
import com.calnolio.summa.shared.container.report.lntd.LNTDOrganisationElementRowContainer;
import com.calnolio.summa.shared.container.report.lntd.LNTDReportResultContainer;
import com.calnolio.summa.shared.container.report.lntd.WorkspaceElementContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.FinancialAreaReferenceTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.FinancialUnitGroupReferenceTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionModelType;
import com.calnolio.summa.shared.treedatanodes.FinancialPositionModelTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.base_util.IteratorUtil;
import ln.ui_x.XWindow;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class extends the AbstractReportDPSection with selection fields for
 * requires data to export.
 */
public class LNTDExportDPSection extends AbstractReportDPSection {

	/**
	 * Cell-type tags returned by the editor models' getCellType: workspaceCellType and
	 * workspaceLevelCellType label the workspace editor's two columns, the other four label the
	 * organisation-element editor's columns, and consolidationUnitCellType is also passed to that
	 * editor's constructor.
	 */
	private static final LNTableCellType workspaceLevelCellType = new LNTableCellType("workspaceLevelCell");

	private static final LNTableCellType workspaceCellType = new LNTableCellType("workspaceCell");

	private static final LNTableCellType profitCenterLevelCellType = new LNTableCellType("profitCenterLevelCell");

	private static final LNTableCellType legalEntityPartnerCellType = new LNTableCellType("legalEntityPartnerCell");

	private static final LNTableCellType currencyCellType = new LNTableCellType("currencyCell");

	private static final LNTableCellType consolidationUnitCellType = new LNTableCellType("consolidationUnitCell");

	/**
	 * Collapsible panels that wrap the three list editors; addAdditionalPanels places them, and
	 * setUsableComponents enables or disables them together with the base components.
	 */
	private final FormPanel organisationElementPanel = new FormPanel(UIText.DE("Organisationselemente"), true);

	private final FormPanel workspacePanel =  new FormPanel(UIText.DE("Arbeitsbereiche"), true);

	private final FormPanel valuationLevelPanel = new FormPanel(UIText.DE("Bewertungsebenen"), true);

	/**
	 * Clicking this link makes allWorkspacesListener add every selectable workspace of the
	 * workspace tree to the workspace list.
	 */
	private final LNHyperlink allWorkspacesLink = new LNHyperlink(UIText.DE("Alle Arbeitsbereiche"));

	/**
	 * Formats shared by the outer class: WorkspaceEditorModel.initCellEditors puts the workspace
	 * selection field on the left format and a check box on the center format, while
	 * OrganisationElementEditorModel.initCellEditors strips editor and renderer from the
	 * none-traversable format, which both editors use for cells that cannot be edited.
	 */
	private final LNCellFormat traversableLeftFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT
			.cloneFormat();

	private final LNCellFormat traversableCenterFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER
			.cloneFormat();

	private final LNCellFormat noneTraversableCenterFormat = LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_CENTER
			.cloneFormat();

	/**
	 * Created in fillCommonLayout and bound to the model key "timelevel" in initDPSection.
	 */
	private TimeLevelSelectionField timeLevelField;

	/**
	 * Fields used for storing the result of the export options dialog
	 * (see ExportDataDialog).
	 */
	private String exportFilePath;

	/**
	 * Filled from the dialog result key "monthRange" together with exportFilePath; both stay null
	 * until buttonAction succeeds once and are handed to the server via getAdditionalParameters.
	 */
	private MonthRange reportMonthRange;

	/**
	 * List editors.
	 */
	private final ListEditor valuationLevelEditor = new ListEditor();

	/**
	 * Its model is set in initListEditors to an OrganisationElementEditorModel.
	 */
	private final ListEditor organisationElementEditor = new ListEditor();

	/**
	 * Its model is set in initListEditors to a WorkspaceEditorModel.
	 */
	private final ListEditor workspaceEditor = new ListEditor();

	/**
	 * The source check makes the listener act only on the all-workspaces link.
	 */
	private ActionListener allWorkspacesListener = (event) -> {
		if(event.getSource() == allWorkspacesLink) {
			// Builds the workspace tree from the access-filtered data model, rooted at the
			// workspace root folder, and walks it from that root.
			TreeDataNode rootFolder = new PartialTreeDataModel((TreeDataModel)DataModelAccess.get(WorkspaceAccessFilteredDataModelGenerator.class),
					DimensionAccess.getInstance().getWorkspaceRootFolderOID()).getRoot();
			addWorkspaceElements(rootFolder);
		}
	};

	/**
	 * Reacts only to the four model keys it is registered for in activate; any other property name
	 * is ignored.
	 */
	private PropertyChangeListener propertyChangeListener = event -> {
		if(event.getPropertyName().equals("consolidationUnitElementList")
				|| event.getPropertyName().equals("valuationlevelList")
				|| event.getPropertyName().equals("timelevel")
				|| event.getPropertyName().equals("workspaceElementContainerList")) {
			validityChanged();
		}
	};

	/**
	 * Order matters: the base class initialises first, then the time level field is bound to
	 * "timelevel", then the link listener and the three list-editor models are set up.
	 */
	@Override
	public void initDPSection() {
		super.initDPSection();
		timeLevelField.initSelectionField(TimeLevelSelectionFieldConfig.TIME_LEVEL_EXCLUDED_DEACTIVATED, model, "timelevel");

		allWorkspacesLink.addActionListener(allWorkspacesListener);

		initListEditors();
	}

	/**
	 * Tells the framework which section model class backs this section.
	 */
	public Class getDPSectionModelClass() {
		return ReportPermissionDPSectionModel.class;
	}

	/**
	 * Keeps the three editor panels in step with the usability flag applied to the base section's
	 * components.
	 */
	@Override
	public void setUsableComponents(boolean elemUsable) {
		super.setUsableComponents(elemUsable);
		organisationElementPanel.setUsable(elemUsable);
		workspacePanel.setUsable(elemUsable);
		valuationLevelPanel.setUsable(elemUsable);
	}

	/**
	 * Registers the shared listener once per key; deactivate removes the same four pairs, so both
	 * methods must be changed together when a key is added.
	 */
	@Override
	public void activate() {
		super.activate();
		timeLevelField.activate();
		model.getPropertyChangeFacade().addPropertyChangeListener("timelevel", propertyChangeListener);
		model.getPropertyChangeFacade().addPropertyChangeListener("valuationlevelList", propertyChangeListener);
		model.getPropertyChangeFacade().addPropertyChangeListener("consolidationUnitElementList", propertyChangeListener);
		model.getPropertyChangeFacade().addPropertyChangeListener("workspaceElementContainerList", propertyChangeListener);
	}

	/**
	 * Mirrors activate, detaching the listener from the same four keys so an inactive section no
	 * longer triggers validation.
	 */
	@Override
	public void deactivate() {
		super.deactivate();
		timeLevelField.deactivate();
		model.getPropertyChangeFacade().removePropertyChangeListener("timelevel", propertyChangeListener);
		model.getPropertyChangeFacade().removePropertyChangeListener("valuationlevelList", propertyChangeListener);
		model.getPropertyChangeFacade().removePropertyChangeListener("consolidationUnitElementList", propertyChangeListener);
		model.getPropertyChangeFacade().removePropertyChangeListener("workspaceElementContainerList", propertyChangeListener);
	}

	@Nullable
	@Override
	public HelpID getHelpID() {
		return HelpID.create("LNTDExportConfig");
	}

	@NotNull
	@Override
	protected Data getGenerateReportWaitingMsg() {
		return UIText.DE("Der Datenexport wird durchgeführt...");
	}

	/**
	 * Places the workspace and valuation-level panels side by side in row 0 at half width each,
	 * and the organisation-element panel across both columns in row 1.
	 */
	@Override
	protected void addAdditionalPanels(VerticalFormFlowLayout responsiveLayout) {
		super.addAdditionalPanels(responsiveLayout);

		// Small holder panel for the all-workspaces link, placed in column 1 of the workspace
		// panel to the right of the editor.
		InnerFormPanel panel = new InnerFormPanel();
		VerticalFormFlowLayout layout = VerticalFormFlowLayout.createEmbeddedDefault(panel);
		layout.addRow(allWorkspacesLink);

		// The workspace and valuation panels share one toggle key; the organisation panel uses a
		// second one.
		workspacePanel.enableToggling("LNTDExportDPSection_TOP");
		workspacePanel.add(0, 0, workspaceEditor, FormLayout.BOTH_FILL);
		workspacePanel.add(1, 0, panel, FormLayout.NORTHWEST);

		// Caps the panel's height at 300 pixels while allowing the section's full maximum width.
		valuationLevelPanel.setMaximumSize(new Dimension((int)this.getMaximumSize().getWidth(), 300));
		valuationLevelPanel.enableToggling("LNTDExportDPSection_TOP");
		valuationLevelPanel.add(0, 0, valuationLevelEditor, FormLayout.BOTH_FILL);

		organisationElementPanel.setMaximumSize(new Dimension((int)this.getMaximumSize().getWidth(), 300));
		organisationElementPanel.enableToggling("LNTDExportDPSection_BOTTOM");
		organisationElementPanel.add(0, 0, organisationElementEditor, FormLayout.BOTH_FILL);

		InnerFormPanel innerPanel = new InnerFormPanel();
		FormLayout formLayout = FormLayout.createEmbeddedDefault(innerPanel);
		formLayout.add(0, 0, workspacePanel, FormLayout.BOTH_FILL);
		formLayout.add(1, 0, valuationLevelPanel, FormLayout.BOTH_FILL);
		// Spans two columns and one row starting at column 0, row 1.
		formLayout.add(0,1,2,1, organisationElementPanel, FormLayout.BOTH_FILL);
		// Equal 0.5 weights split any spare width evenly between the two upper panels.
		formLayout.addColumnToFillIfSpaceAvailable(0, 0.5);
		formLayout.addColumnToFillIfSpaceAvailable(1, 0.5);
		// Only row 0 grows into spare height and is the one shrunk first when space is short, so
		// the organisation panel keeps its size.
		formLayout.addRowToFillIfSpaceAvailable(0);
		formLayout.setRowToCrunchIfNecessary(0, 0);

		responsiveLayout.addRow(innerPanel);
	}

	/**
	 * Creates the time level field here rather than at declaration, so it exists only after the
	 * base layout has called this method; label goes in column 0 and field in column 1 of the
	 * given row.
	 */
	protected void fillCommonLayout(FormLayout formLayout, int rowNum) {
		timeLevelField = new TimeLevelSelectionField();
		formLayout.add(0, rowNum, LNLabel.createCaption(UIText.DE("Datenebene:")), FormPanel.LABEL_WEST);
		formLayout.add(1, rowNum, timeLevelField, FormPanel.HORIZONTAL_FILL);
	}

	/**
	 * Appends one message per missing setting to errorList. A list holding only nulls, such as
	 * [null] from an unfilled editor row, counts as empty. Both lists must be present in the
	 * model, since a null list would throw here.
	 */
	protected void validateConfig(List<Data> errorList) {
		if (model.get("timelevel") == null) {
			errorList.add(UIText.DE("Es ist keine Datenebene ausgewählt."));
		}

		List<?> valuationLevelList = (List<?>) model.get("valuationlevelList");
		if (valuationLevelList.isEmpty() || CollectionUtil.hasOnlyNullValues(valuationLevelList)) {
			errorList.add(UIText.DE("Es ist keine Bewertungsebene ausgewählt."));
		}

		List<?> typeList = (List<?>) model.get("consolidationUnitElementList");
		if (typeList.isEmpty() || CollectionUtil.hasOnlyNullValues(typeList)) {
			errorList.add(UIText.DE("Es ist kein Organisationselement ausgewählt."));
		}
	}

	/**
	 * Assumes a time level is selected. It reloads that level by object ID so the dialog works on
	 * current data, and returns false on cancel, leaving any earlier path and range unchanged.
	 */
	protected boolean buttonAction() {
		TimeLevelTreeDataNode timeLevel = (TimeLevelTreeDataNode)model.get("timelevel");
		final TimeLevelTreeDataNode reloadedTimeLevel = DimensionAccess.getInstance().getTimeLevel(timeLevel.getObjectID());

		ResultMap<String> exportDataResults = ExportDataDialog.showExportDialog(model.getContext(),
				UIText.DE("Daten exportieren"), reloadedTimeLevel);

		if(exportDataResults.wasDialogCanceled()) {
			return false;
		} else {
			this.exportFilePath = exportDataResults.<String>get("targetFileName");
			this.reportMonthRange = exportDataResults.get("monthRange");
			return true;
		}
	}

	/**
	 * Packs the dialog results for the server; before a successful buttonAction both values are
	 * null.
	 */
	@Override
	protected LNTDExportAdditionalParams getAdditionalParameters() {
		return new LNTDExportAdditionalParams(exportFilePath, reportMonthRange);
	}

	/**
	 * Takes the group OID from the current explorer node and throws NullPointerException if none
	 * is selected. The same abort controller goes to the servlet proxy and to the status display,
	 * so cancelling there can stop the request.
	 */
	@Nullable
	protected ReportResultContainer generateReport() {
		long groupOID = ((IdentifiableView)Objects.requireNonNull(((DefaultDPSectionModel)this.model).getCurrentExplorerNode())).getObjectID();
		ServletRequestAbortController abortController = new ServletRequestAbortController(this.context);
		String ID = (String)this.model.get("objectID");
		ServerAccessCall<ReportResultContainer> serverCall = () -> {
			ReportServlet service = ServletAccess.get(ReportServlet.class, abortController);
			// Runs when the call executes, so it reads exportFilePath and reportMonthRange as they
			// are at that moment.
			LNTDExportAdditionalParams additionalParam = this.getAdditionalParameters();
			return service.executeReadingCreateReport(groupOID, additionalParam);
		};

		try {
			assert this.context != null;

			// Shows a status message keyed by the model's "objectID" while the call runs, and
			// returns the servlet's result container.
			return ServerAccessUIUtil.executeServerAccessLambdaDisplayingStatusUpdates(this.context, serverCall, UIText.DE("Der Bericht wird erzeugt..."), ID, abortController);
		} catch (ServerAccessException e) {
			// Server errors are shown to the user and mapped to null, which handleResultContainer
			// ignores.
			ServerAccessUIUtil.showErrorMessage(this.context, e);
			return null;
		}
	}

	/**
	 * Does nothing when no export path is set or no result arrived. An exception container shows
	 * an error unless it signals a user abort. Any other container is cast to
	 * LNTDReportResultContainer, and its zipped file is downloaded to the chosen path before a
	 * success message is shown.
	 */
	protected void handleResultContainer(ReportResultContainer resultContainer) {
		if(exportFilePath != null && resultContainer != null) {
			File selectedFile = new File(exportFilePath);
			if(resultContainer instanceof ExceptionReportResultContainer) {
				ExceptionReportResultContainer exceptionContainer = (ExceptionReportResultContainer)resultContainer;
				//ExceptionReportResultContainer.USER_ABORT_EXCEPTION does not mean that an error occurred
				if(exceptionContainer.getErrorcode() != ExceptionReportResultContainer.USER_ABORT_EXCEPTION) {
					Exception exception = exceptionContainer.getException();
					assert context != null;

					XWindow parent = context.getXWindow();
					// The message uses the message of the exception's cause when there is one, and
					// otherwise the exception's own.
					LNOptionPane.showErrorMessage(parent, UIText.DE("Daten exportieren"), UITextBlock.textDE("Beim Exportieren ist ein Fehler aufgetreten:\n%1")
							.param("%1", exception.getCause() == null ? LNException.getMessageDataFrom(exception) : LNException.getMessageDataFrom(exception.getCause())).build());
				}
			} else {

				try {
					// The download blocks until the zipped file identified by the server-side key
					// has been written to selectedFile.
					getSarahAccessBridge().getFileDownloadService()
							.downloadFromServerSynchronously(context, ((LNTDReportResultContainer) resultContainer).getZippedFileKey(),
									selectedFile, false);
				} catch (IOException e) {
					assert context != null;

					LNExceptionDialogCreator.newDialog(context)
							.withTitle(UIText.DE("Fehler beim Speichern"))
							.withMessage(LNException.getMessageDataFrom(e))
							.withThrowable(e)
							.show();
					// Returning here skips the success message after a failed save.
					return;
				}

				assert context != null;
				Data title = UIText.DE("Daten exportieren");
				Data message = UIText.textDE("Die Datei '%1' wurde erfolgreich erzeugt!")
						.param("%1", Text.safeValueOf(exportFilePath)).build();

				LNOptionPane.showInformationMessage(context.getUiContainer(), title, message);
			}
		}
	}

	/**
	 * The valuation editor uses a generic single-column model bound to "valuationlevelList" with a
	 * valuation-level selection field as cell editor; the other two editors use the inner models
	 * below.
	 */
	private void initListEditors() {
		ValuationLevelSelectionField valuationFields = new ValuationLevelSelectionField();
		valuationFields.initSelectionField(ValuationLevelSelectionFieldConfig.VALUATION_LEVEL_AND_GROUPS);

		LNCellFormat cellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
		cellFormat.setCellEditor(valuationFields);

		this.valuationLevelEditor.setModel(new SimplePanelModelListEditorModel<>(this.model, "valuationlevelList",
				UIText.DE("Bewertungsebenen"), cellFormat, new LNTableCellType("lntdExportValuationLevel")));

		this.organisationElementEditor.setModel(new OrganisationElementEditorModel());

		this.workspaceEditor.setModel(new WorkspaceEditorModel());
	}

	/**
	 * Depth-first walk that adds only childless nodes that are selectable workspaces not yet in
	 * the list, editing the model's list in place. A property change fires at the end of every
	 * call, so a root with two leaf workspaces gives three calls and three change events. Nodes
	 * that have children are never added themselves, and an empty folder adds nothing.
	 */
	private void addWorkspaceElements(TreeDataNode parent) {
		List<?> children = parent.getChildren();
		List<WorkspaceElementContainer> workspaceElementContainerList = (List<WorkspaceElementContainer>)model.get("workspaceElementContainerList");
		if (children.isEmpty()) {
			//adds the leaf to the list if it is a selectable workspace that is not yet contained
			if (parent instanceof WorkspaceElementTreeDataNode) {
				WorkspaceElementTreeDataNode workspaceElementTreeDataNode = (WorkspaceElementTreeDataNode) parent;
				if(!containsWorkspace(workspaceElementTreeDataNode, workspaceElementContainerList) && isSelectableWorkspace(workspaceElementTreeDataNode))
					workspaceElementContainerList.add(new WorkspaceElementContainer(workspaceElementTreeDataNode, false));
			}
		} else {
			children.forEach(child -> {
				addWorkspaceElements((TreeDataNode) child);
			});
		}
		model.firePropertyChange("workspaceElementContainerList");
	}

	/**
	 * Matches by equals on the stored workspace, skipping rows whose workspace is null, such as
	 * empty editor rows.
	 */
	private boolean containsWorkspace(WorkspaceElementTreeDataNode workspaceElementTreeDataNode, List<WorkspaceElementContainer> containerList) {
		for (WorkspaceElementContainer workspaceElementContainer : containerList) {
			if(workspaceElementContainer.getWorkspace() != null && workspaceElementContainer.getWorkspace().equals(workspaceElementTreeDataNode)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same rule the workspace validator enforces: only financial position models that are not
	 * transaction categories qualify, and every other workspace element type is rejected.
	 */
	private boolean isSelectableWorkspace(WorkspaceElementTreeDataNode workspaceElementTreeDataNode) {
		if(workspaceElementTreeDataNode instanceof FinancialPositionModelTreeDataNode) {
			return !isTransactionCategory((FinancialPositionModelTreeDataNode) workspaceElementTreeDataNode);
		}
		return false;
	}

	private boolean isTransactionCategory(FinancialPositionModelTreeDataNode node) {
		return node.getConfigContainer().getPositionModelType() == PositionModelType.TransactionCategory;
	}

	/**
	 * Row model for the organisation-element editor, backed by the model list under
	 * "consolidationUnitElementList". Column 0 holds the element, 1 the display currency, 2 the
	 * profit-centre flag and 3 the legal-entity-partner flag.
	 */
	private final class OrganisationElementEditorModel extends AbstractPanelModelListEditorModel<LNTDOrganisationElementRowContainer> {

		/**
		 * Per-instance formats; initCellEditors attaches editors to all but emptyCurrencyFormat,
		 * which is left without one.
		 */
		private final LNCellFormat organisationElementFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT
				.cloneFormat();

		private final LNCellFormat currencyFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER
				.cloneFormat();

		private final LNCellFormat emptyCurrencyFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER
				.cloneFormat();

		private final LNCellFormat checkBoxFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER
				.cloneFormat();

		/**
		 * Assigned in initCellEditors; the validator below depends on it, so selections can only
		 * be checked after construction.
		 */
		private CurrencySelectionField2 currencyField;

		/**
		 * Rejects choosing the tree's root folder, so a concrete display currency has to be
		 * picked.
		 */
		private final SelectionFieldValidator currencyValidator = new SelectionFieldValidator() {
			@Override
			public void checkSelection(Object value) throws SelectionException {
				if (currencyField.isRoot(value)) {
					throw new SelectionException(UIText.DE("Bitte wählen Sie eine Anzeigewährung!"));
				}
			}
		};

		private OrganisationElementEditorModel() {
			super(LNTDExportDPSection.this.model, 0, 4, consolidationUnitCellType, "consolidationUnitElementList");
			initCellEditors();
		}

		/**
		 * Rejects an element that an existing row already holds, by equals; value must not be null
		 * here.
		 */
		@Override
		public boolean isMasterColumnValueInsertable(Object value) {
			for (LNTDOrganisationElementRowContainer container : getList()) {
				if (value.equals(container.getOrganisationElement())) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Inserts an empty container first, then routes the value through setValue so the default
		 * currency and profit-centre flag are derived as for an edit.
		 */
		public void insertRow(int rowIndex, Object masterColumnValue) {
			getList().add(rowIndex, new LNTDOrganisationElementRowContainer());
			setValue(rowIndex, getMasterColumnIndex(), masterColumnValue);
		}

		/**
		 * Reads the row's container by list position; column numbers outside 0 to 3 throw.
		 */
		@Override
		public Object getValue(int rowIndex, int columnIndex) {
			LNTDOrganisationElementRowContainer container = getList().get(rowIndex);
			switch (columnIndex) {
				case 0:
					return container.getOrganisationElement();
				case 1:
					return container.getDisplayCurrency();
				case 2:
					return container.isExportOnProfitCenterLevel();
				case 3:
					return container.isExportWithLegalEntityPartners();
				default:
					throw new IllegalStateException("snh: invalid column-index!");
			}
		}

		/**
		 * Changes one field of the row's container and fires a model change only when the
		 * container reports a change.
		 */
		@Override
		public void setValue(int rowIndex, int columnIndex, Object value) {

			boolean dataChanged = false;
			LNTDOrganisationElementRowContainer container = getList().get(rowIndex);

			switch(columnIndex) {
				case 0:
					final OrganisationElementTreeDataNode org = (OrganisationElementTreeDataNode)value;

					dataChanged = container.setOrganisationElement(org);

					// The profit-centre flag stays true only if it was already true and the new
					// element is a financial area that has profit centres; switching a flagged row
					// to a unit group, for example, clears it. The display currency is reset to
					// the one linked to the element's default transaction currency.
					if (dataChanged) {
						//set potentially export on profit center level to true or false based on org element being a FinancialArea or not
						boolean hasProfitCenterLevel = (value instanceof FinancialAreaReferenceTreeDataNode)
								&& container.isExportOnProfitCenterLevel()
								&& (((FinancialAreaReferenceTreeDataNode)value).hasProfitCenters());

						container.setExportOnProfitCenterLevel(hasProfitCenterLevel);
						container.setDisplayCurrency(CurrencyClientUtil.findDisplayCurrency(CurrencyClientUtil
								.findTransactionCurrency(org.getDefaultTransactionCurrencyOID()).getDisplayCurrencyOID()));
					}
					break;
				case 1:
					dataChanged = container.setDisplayCurrency((DisplayCurrencyTreeDataNode)value);
					break;
				case 2:
					// A null value from a cleared check box is stored as false.
					if(value == null)
						value = Boolean.FALSE;
					dataChanged = container.setExportOnProfitCenterLevel((Boolean)value);
					break;
				case 3:
					if(value == null)
						value = Boolean.FALSE;
					dataChanged = container.setExportWithLegalEntityPartners((Boolean)value);
					break;
				default:
					throw new IllegalStateException("snh: invalid column-index!");
			}

			if (dataChanged) {
				fireModelChanged();
			}
		}

		/**
		 * Chooses per row whether a cell is editable. In effect any row with an organisation
		 * element gets the editable currency format and empty rows get emptyCurrencyFormat. The
		 * profit-centre check box is offered only for unit groups or areas with profit centres,
		 * and the partner check box for any set element; other cells use the blank non-traversable
		 * format.
		 */
		public LNCellFormat getCellFormat(int rowIndex, int columnIndex) {
			LNTDOrganisationElementRowContainer organisationElementRowContainer = getList().get(rowIndex);
			LNCellFormat format;
			switch (columnIndex) {
				case 0:
					format = this.organisationElementFormat;
					break;
				case 1:
					if (organisationElementRowContainer.getOrganisationElement() != null
							|| organisationElementRowContainer
							.getOrganisationElement() instanceof FinancialUnitGroupReferenceTreeDataNode) {
						format = this.currencyFormat;
					} else {
						format = this.emptyCurrencyFormat;
					}
					break;
				case 2:
					if (organisationElementRowContainer.getOrganisationElement() instanceof FinancialUnitGroupReferenceTreeDataNode
							|| (organisationElementRowContainer.getOrganisationElement() instanceof FinancialAreaReferenceTreeDataNode
							&& ((FinancialAreaReferenceTreeDataNode) organisationElementRowContainer.getOrganisationElement()).hasProfitCenters())) {
						format = this.checkBoxFormat;
					} else {
						format = noneTraversableCenterFormat;
					}
					break;
				case 3:
					if(organisationElementRowContainer.getOrganisationElement() != null) {
						format = this.checkBoxFormat;
					} else {
						format = noneTraversableCenterFormat;
					}
					break;
				default:
					throw new IllegalArgumentException("snh: invalid column-index!");
			}
			return format;
		}

		/**
		 * Lets the empty entry row pick a new organisation element.
		 */
		public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
			return this.organisationElementFormat;
		}

		/**
		 * Maps columns 0 to 3 to their cell-type tags; other columns throw.
		 */
		public LNTableCellType getCellType(int row, int column) {
			LNTableCellType cellType;
			switch (column) {
				case 0:
					cellType = consolidationUnitCellType;
					break;
				case 1:
					cellType = currencyCellType;
					break;
				case 2:
					cellType = profitCenterLevelCellType;
					break;
				case 3:
					cellType = legalEntityPartnerCellType;
					break;
				default:
					throw new IllegalArgumentException("snh: invalid column-index!");
			}

			return cellType;
		}

		/**
		 * Header texts for the four columns, chosen by the rowIndex argument compared against the
		 * column numbers.
		 */
		@NotNull
		public Data getColumnLabel(int rowIndex, int colIndex) {
			Data columnLabel;
			switch (rowIndex) {
				case 0:
					columnLabel = UIText.DE("Organisationselement");
					break;
				case 1:
					columnLabel = UIText.DE("Anzeigewährung");
					break;
				case 2:
					columnLabel = UIText.DE("inkl. Kostenstellen");
					break;
				case 3:
					columnLabel = UIText.DE("inkl. Partnern");
					break;
				default:
					throw new IllegalStateException("snh: invalid column-index!");
			}

			return columnLabel;
		}

		/**
		 * Marks the section model as changed before notifying listeners, so unsaved edits are
		 * tracked.
		 */
		@Override
		protected void fireModelChanged() {
			LNTDExportDPSection.this.model.propHasChanged().set(true);
			super.fireModelChanged();
		}

		/**
		 * One check box instance serves as editor and renderer for every check-box cell. The
		 * non-traversable format gets no editor or renderer, and a formatter that prints nothing,
		 * so flags in disabled cells show blank.
		 */
		private void initCellEditors() {
			LNCheckBox checkBox = new LNCheckBox();
			checkBoxFormat.setCellEditor(checkBox);
			checkBoxFormat.setCellRenderer(checkBox.getCellRenderer());

			OrganisationElementSelectionField organisationElementSelectionField = new OrganisationElementSelectionField();
			organisationElementSelectionField.initSelectionField(OrganisationElementSelectionFieldConfig.CONSOLIDATION_UNIT_FOR_LNTD_FILTERED, null);
			organisationElementFormat.setCellEditor(organisationElementSelectionField);

			currencyField = new CurrencySelectionField2(currencyValidator, LNTDExportDPSection.this.model);
			currencyField.initSelectionField(new ArrayList<>());
			currencyFormat.setCellEditor(currencyField);

			noneTraversableCenterFormat.setCellEditor(null);
			noneTraversableCenterFormat.setCellRenderer(null);
			noneTraversableCenterFormat.setCellContentFormatter(new EmptyCellContentFormatter());
		}
	}

	/**
	 * Currency picker under a static root folder; the selectable currencies are rebuilt each time
	 * editing starts.
	 */
	private static class CurrencySelectionField2 extends SimpleTreeSelectionField {

		/**
		 * Created once and shared by all instances; the static block sets its symbol and bold
		 * folder format.
		 */
		private static final TreeDataNode displayCurrencyRootNode = new TreeDataNode(UIName.DE("Anzeigewährungen"), null);

		static {
			displayCurrencyRootNode.setSymbol(Symbol.CURRENCY_16);
			displayCurrencyRootNode.setRowFormatID(Resources.FORMAT_FOLDER_4_STANDARD_BOLD);
		}

		private DPSectionModel sectionModel;

		CurrencySelectionField2(SelectionFieldValidator validator, DPSectionModel sectionModel) {
			super(validator, displayCurrencyRootNode.stripToTreeDataNode());

			this.setPopupSizeController(new UserViewConfigSelectionFieldPopupSizeController(
					"consolidatableCurrencySelectionField", this.getUIScaleContext()));
			this.sectionModel = sectionModel;
		}

		/**
		 * Looks up the edited row's container by the table row index, which assumes table rows
		 * match list order. Editing is aborted for rows without an organisation element. Otherwise
		 * the item list is rebuilt from all display currencies, each reloaded by object ID and
		 * added only if not already present; an iterator yielding A, B, A gives [A, B].
		 */
		@Override
		public void startEditing(LNCellInfo uiCellPosition) {
			int rowChosen = uiCellPosition.getCurrentRow();
			List<LNTDOrganisationElementRowContainer> orgElementContainers = (List<LNTDOrganisationElementRowContainer>) sectionModel.get("consolidationUnitElementList");
			LNTDOrganisationElementRowContainer container = orgElementContainers.get(rowChosen);

			if(container == null || container.getOrganisationElement() == null) {
				abortEditing();
			} else{
				//exclude duplicates from list of display currencies
				List<DisplayCurrencyTreeDataNode> currencyList = new ArrayList<DisplayCurrencyTreeDataNode>();
				Iterator allDisplayCurrencyIterator = CurrencyClientUtil.getDisplayCurrencyIterator(false);
				List<DisplayCurrencyTreeDataNode> currencyList2 = (List<DisplayCurrencyTreeDataNode>) IteratorUtil.buildList(allDisplayCurrencyIterator);
				for (DisplayCurrencyTreeDataNode currencyContainer : currencyList2) {
					DisplayCurrencyTreeDataNode node2 = CurrencyClientUtil.findDisplayCurrency(currencyContainer.getObjectID());
					if(!currencyList.contains(node2)) {
						currencyList.add(node2);
					}
				}

				setItemList(currencyList);

				super.startEditing(uiCellPosition);
			}

		}
	}

	/**
	 * Row model for the workspace editor, backed by "workspaceElementContainerList": column 0
	 * holds the workspace, column 1 the account-level flag.
	 */
	private final class WorkspaceEditorModel extends AbstractPanelModelListEditorModel<WorkspaceElementContainer> {

		private WorkspaceEditorModel() {
			super(LNTDExportDPSection.this.model, 0, 2, workspaceCellType, "workspaceElementContainerList");
			initCellEditors();
		}

		/**
		 * Rejects a workspace already present, skipping rows whose workspace is null.
		 */
		@Override
		public boolean isMasterColumnValueInsertable(Object value) {
			for (WorkspaceElementContainer container : getList()) {
				if(container.getWorkspace() != null && container.getWorkspace().equals(value)) {
					return false;
				}
			}
			return true;
		}

		public void insertRow(int rowIndex, Object masterColumnValue) {
			getList().add(rowIndex, new WorkspaceElementContainer());
			setValue(rowIndex, getMasterColumnIndex(), masterColumnValue);
		}

		@Override
		public Object getValue(int rowIndex, int columnIndex) {
			WorkspaceElementContainer container = getList().get(rowIndex);
			switch (columnIndex) {
				case 0:
					return container.getWorkspace();
				case 1:
					return container.isExportOnAccountLevel();
				default:
					throw new IllegalArgumentException("snh: invalid column-index!");
			}
		}

		/**
		 * Writes one column and fires a model change only when the container reports a change.
		 */
		@Override
		public void setValue(int rowIndex, int columnIndex, @Nullable Object value) {
			boolean dataChanged = false;
			WorkspaceElementContainer container = getList().get(rowIndex);
			switch (columnIndex) {
				case 0:
					dataChanged = container.setWorkspace((IdentifiableView)value);
					break;
				case 1:
					// Edits to a disabled-style cell are ignored, which covers rows without a
					// workspace.
					if(getCellFormat(rowIndex, columnIndex).isDisabledStyle()) {
						return;
					}
					// A null value from a cleared check box is stored as false.
					if(value == null) {
						value = Boolean.FALSE;
					}
					dataChanged = container.setExportOnPositionLevel((Boolean)value);
					break;
				default:
					throw new IllegalStateException("snh: invalid column-index!");
			}

			if (dataChanged) {
				fireModelChanged();
			}
		}

		/**
		 * Column 1 becomes non-editable and blank until the row has a workspace.
		 */
		@NotNull
		public LNCellFormat getCellFormat(int row, int column) {
			switch (column) {
				case 0:
					return traversableLeftFormat;
				case 1:
					return getList().get(row).getWorkspace() == null
							? noneTraversableCenterFormat : traversableCenterFormat;
				default:
					throw new IllegalArgumentException("snh: invalid column-index!");
			}
		}

		/**
		 * Lets the empty entry row pick a new workspace.
		 */
		@NotNull
		public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
			return traversableLeftFormat;
		}

		@NotNull
		public LNTableCellType getCellType(int row, int column) {
			LNTableCellType cellType;
			switch (column) {
				case 0:
					cellType = workspaceCellType;
					break;
				case 1:
					cellType = workspaceLevelCellType;
					break;
				default:
					throw new IllegalArgumentException("snh: invalid column-index!");
			}
			return cellType;
		}

		@NotNull
		@Override
		public Data getColumnLabel(int rowIndex, int colIndex) {
			Data columnLabel;
			switch (rowIndex) {
				case 0:
					columnLabel = UIText.DE("Arbeitsbereich");
					break;
				case 1:
					columnLabel = UIText.DE("Export auf Kontenebene");
					break;
				default:
					throw new IllegalArgumentException("snh: invalid column-index!");
			}
			return columnLabel;
		}

		/**
		 * Marks the section model as changed before notifying listeners.
		 */
		@Override
		protected void fireModelChanged() {
			LNTDExportDPSection.this.model.propHasChanged().set(true);
			super.fireModelChanged();
		}

		/**
		 * Installs editors on the outer class's shared formats, so these editors apply to every
		 * workspace row.
		 */
		private void initCellEditors() {
			WorkspaceSelectionField workspaceSelectionField = new WorkspaceSelectionField();
			workspaceSelectionField.initSelectionField();
			traversableLeftFormat.setCellEditor(workspaceSelectionField);

			LNCheckBox checkBox = new LNCheckBox();
			traversableCenterFormat.setCellEditor(checkBox);
			traversableCenterFormat.setCellRenderer(checkBox.getCellRenderer());
		}
	}

	/**
	 * Tree picker over the workspace folder tree, shown sorted, with a validator that limits
	 * choices to selectable workspaces.
	 */
	public class WorkspaceSelectionField extends TreeSelectionField {

		/**
		 * Built when the field is constructed, from the same access-filtered source and root
		 * folder the all-workspaces link uses.
		 */
		private final PartialTreeDataModel workspaceDataModel = new PartialTreeDataModel(
				(TreeDataModel) DataModelAccess.get(WorkspaceAccessFilteredDataModelGenerator.class),
				DimensionAccess.getInstance().getWorkspaceRootFolderOID());

		private final TreeViewModel workspaceViewModel = new TreeViewModel(workspaceDataModel);

		@Override
		public void activate() {
			// The view model is activated before and deactivated after the field itself, keeping
			// the data available for the field's whole active span.
			workspaceViewModel.activate();
			super.activate();
		}

		@Override
		public void deactivate() {
			super.deactivate();
			workspaceViewModel.deactivate();
		}

		/**
		 * Call this method to initialize the workspace selection field.
		 */
		public void initSelectionField() {
			initSelectionField(null, null);
		}

		/**
		 * Call this method to initialize the workspace selection field with a panel model for delegation.
		 */
		public void initSelectionField(PanelModel delegationModel, String delegationKey) {
			// The delegate is set only when both model and key are given; the no-argument overload
			// passes nulls and skips it.
			this.setPopupSizeController(new UserViewConfigSelectionFieldPopupSizeController(
					"selectionFieldPopupSizeCurrencies", this.getUIScaleContext()));
			WorkspaceTreeSelectionModel fieldTreeModel =
					new WorkspaceTreeSelectionModel(new SortedLNTreeTableModel(workspaceViewModel),
							new NodeFormatModel(), null, true);
			if (delegationModel != null && delegationKey != null) {
				fieldTreeModel.setObjectSelectionDelegate(delegationModel, delegationKey);
			}
			this.setTreeSelectionFieldModel(fieldTreeModel);
		}

		private class WorkspaceTreeSelectionModel extends DefaultTreeSelectionFieldModel {

			private WorkspaceTreeSelectionModel(@NotNull LNTreeTableModel tableModel, @NotNull LNTreeTableFormatModel formatModel, @Nullable LNTreeTableControlModel controlModel, boolean allowOnlySelectableNodes) {
				super(tableModel, formatModel, controlModel, allowOnlySelectableNodes);
				// Field initialisers run after super returns and before this line, so
				// workspaceValidator is already assigned although it is declared below.
				setSelectionValidator(workspaceValidator);
			}

			/**
			 * Accepts only financial position models that are not transaction categories; the root is rejected.
			 */
			private final TreeSelectionValidator workspaceValidator = (treePath) -> {
				Data error = UIText.DE("Bitte wählen Sie ein Hauptbuch, Nebenbuch oder Statistikbuch!");
				// A path with no parent, the root, is rejected; an empty path or any deeper path
				// goes on to the object check, where only financial position models that are not
				// transaction categories pass.
				if(treePath.isEmpty() || treePath.getTreePath().getParentPath() != null) {
					Object selectedObject = toObject(treePath);
					if (selectedObject != null) {
						if (! (selectedObject instanceof WorkspaceElementTreeDataNode)) {
							throw new SelectionException(error);
						} else {
							WorkspaceElementTreeDataNode workspaceElement = (WorkspaceElementTreeDataNode)selectedObject;
							if(! (workspaceElement instanceof FinancialPositionModelTreeDataNode)) {
								throw new SelectionException(error);
							} else if(isTransactionCategory((FinancialPositionModelTreeDataNode)workspaceElement)) {
								throw new SelectionException(error);
							}
						}
					}
				} else {
					throw new SelectionException(error);
				}
			};

		}

	}

	/**
	 * Formatter that renders every value as an empty string; used by the non-traversable format to
	 * hide cell values.
	 */
	private static class EmptyCellContentFormatter extends DefaultLNCellContentFormatter {

		EmptyCellContentFormatter() {
			super(false, false);
		}

		public String toString(Object o) {
			return "";
		}
	}

	/**
	 * Obtains the bridge inside a privileged block, so the lookup runs with this class's
	 * permissions rather than those of every caller on the stack; handleResultContainer uses it
	 * for the file download service.
	 */
	private static SarahAccessBridge getSarahAccessBridge() {
		return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
	}
}
