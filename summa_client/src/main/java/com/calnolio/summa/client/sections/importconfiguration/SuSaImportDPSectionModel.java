/*
 * Backs the detail panel of a data import, loading its settings, checking them and saving them
 * back to the server. loadData resolves the import node from the explorer selection and fills the
 * model attributes. For a new import these come from local defaults; for an existing import they
 * are read from the server. Almost every later method uses importNode and the stored attributes,
 * so loadData must run first. doCommitChanges validates the attributes, may ask for split-import
 * confirmation and time-level synchronization, then creates or updates the import through the
 * server. The assignment table lock is taken, checked and released through the shared getLock().
 */
package com.calnolio.summa.client.sections.importconfiguration;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.context.EDSContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.lisa.widgets.dialogs.pleasewait.PleaseWaitBuilder;
import com.calnolio.lisa.widgets.dialogs.pleasewait.PleaseWaitStatusForwarder;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.SchedulableServletRequestAbortController;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessCall;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.task.widgets.TaskableDPSectionModel;
import com.calnolio.sarah.client.task.widgets.TaskableViewContext;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.shared.datamodel.task.TaskTreeDataNode;
import com.calnolio.sarah.shared.misc.LinkTreeDataNode;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.AssignmentKey;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.communication.datamodel.AccountingAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.AssignmentTablePanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.SuSaImportPanelServlet;
import com.calnolio.summa.shared.communication.servlet.plain.TimeLevelSyncServlet;
import com.calnolio.summa.shared.container.AssignmentTableContainer;
import com.calnolio.summa.shared.container.CreditDebitDifferenceContainer;
import com.calnolio.summa.shared.container.SuSaDocument;
import com.calnolio.summa.shared.container.SuSaImportConfig;
import com.calnolio.summa.shared.delayedexecution.SynchronizeTimeLevelParameter;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.accountingarea.AccountingAreaDataModel;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ProfitCenterTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.NameData;
import ln.base_log.Logger;
import ln.base_util.StringUtil;
import ln.base_util.Util;
import ln.imdb.util.LockingException;

import org.jetbrains.annotations.NotNull;

/**
 * Panel model that keeps one import's settings as named attributes (set/get) plus a snapshot of
 * the consolidation-related values taken at load time.
 */
public class SuSaImportDPSectionModel extends ImportNodeAwareSectionModel implements TaskableDPSectionModel
{
	/** Key of the attribute which stores the susa document */
	static final String susaDocumentKey = "SuSaDocument";

	/** The import node for which this model is responsible */
	private TreeDataNode importNode;

	/** view context of the taskable info tab */
	private TaskableViewContext taskableContext;

	/**
	 * The initial value of the asInitialConsolidation attribute.
	 * Used to enforce recalculation of initial consolidation data
	 * after changing either the booking period or the
	 * consolidation flag.
	 */
	private Object initialConsolidation;

	/**
	 * The initial value of the bookingPeriod attribute.
	 * See {@link #initialConsolidation}
	 */
	private Object initialBookingPeriod;

	/**
	 * The initial value of the carryForwardAccount attribute.
	 * Used to enforce recalculation of initial consolidation data
	 * after changing either the booking period or the
	 * carry forward account.
	 */
	private Object initialCarryForwardAccount;

	/**
	 * The initial value of the subLedger attribute.
	 * Used to enforce recalculation of initial consolidation data
	 * after changing the sub ledger.
	 */
	private Object initialSubLedger;

	// data source classes for which the server is asked whether split import is enabled
	private static final Set<String> splitImportDataSourceClasses = Set.of(
	        "com.calnolio.summa.database.model.susaimport.LNScriptDataSource",
            "com.calnolio.summa.database.model.susaimport.LNFWHDataSource",
            "com.calnolio.summa.database.model.susaimport.LNAppDataSource"
    );

	/**
	 * Casts the inherited context to EDSContext, so a context of any other type fails here with a
	 * ClassCastException.
	 */
	boolean isEditing()
	{
		return ((EDSContext) super.getContext()).isEditing();
	}

	public boolean isShowPleaseWaitMessage()
	{
		return true;
	}

	@Override
	public void activate()
	{
	}

	@Override
	public void deactivate()
	{
	}

	/**
	 * Loads data for the node currently selected in the explorer and resets all import attributes,
	 * including the snapshot of consolidation values that validateBeforeSave later compares
	 * against.
	 */
	public void loadData() throws LoadDataException
	{
		// determine root node
		importNode = unwrapImportNode((TreeDataNode) context.getCurrentExplorerNode());

		// With no import node, all attributes keep their previous values and importNode stays
		// null. Methods that dereference it, such as hasPendingImportNodes, must not be used in
		// that state.
		if (importNode == null)
			return;

		// check if we should edit/import or display data
		boolean editable = hasPendingImportNodes();

		// load data
		Map<String, Object> data;
		// Default data only holds name, importContext, importConfig, description, consolidation
		// flag and booking period. Attributes such as susaImportOID, dataSource or assignmentTable
		// therefore become null for a new import.
		if (editable) {
			data = createNewImportData();
		}
		else {
			// An existing import is read from the server by its object id. A server failure is
			// rethrown as LoadDataException and no attribute is changed.
			PanelDataServlet panelDataServlet = ServletAccess.get(PanelDataServlet.class);
			try {
				data = panelDataServlet.readPanelData(importNode.getObjectID());
			} catch (ServerAccessException e) {
				throw new LoadDataException(e);
			}
		}

		// translate data map to model attributes
		set("key_type", UIText.DE("Datenimport in den CalnoLio.Financial OLAP Server"));
		set("susaImportOID", data.get("susaImportOID"));
		set("name", data.get("name"));
		set("assignmentTable", data.get("assignmentTable"));
		set("dataSource", data.get("dataSource"));
		set("originalDataSource", data.get("originalDataSource"));
		set("importContext", data.get("importContext"));
		set("importConfig", data.get("importConfig"));
		set("descriptionMediaDocument", data.get("descriptionMediaDocument"));
		set("asInitialConsolidation", data.get("asInitialConsolidation"));
		set("bookingPeriod", data.get("bookingPeriod"));
		set("carryForwardAccount", data.get("carryForwardAccount"));
		set("subLedger", data.get("subLedger"));
		set(susaDocumentKey, null);
		set("assignmentTableContainer", null);
		set("entryHandlerHasEntries", data.get("entryHandlerHasEntries"));
		set("entryHandlerReport", data.get("entryHandlerReport"));

		// keep initial values for consolidation-related data
		// so we can later decide whether the values really have changed
		initialConsolidation = data.get("asInitialConsolidation");
		initialBookingPeriod = data.get("bookingPeriod");
		initialCarryForwardAccount = data.get("carryForwardAccount");
		initialSubLedger = data.get("subLedger");

		// new imports are marked as changed
		propHasChanged().set(editable);
	}

	/**
	 * When a taskable context is set, it alone decides write access in hasWritePermission.
	 */
	public void setTaskableContext(TaskableViewContext taskableContext) {
		this.taskableContext = taskableContext;
	}

	/**
	 * The panel is writable exactly when hasWritePermission grants it; otherwise it is read-only.
	 */
	@Override
	public DPSectionModel.DPSectionMode getDPSectionMode() {
		if (hasWritePermission())
			return DPSectionModel.DPSectionMode.WRITE_ACCESS;
		return DPSectionModel.DPSectionMode.READ_ACCESS;
	}

	/**
	 * Decides in order: taskable context, then new-import edit permission, then refresh permission
	 * plus valuation-level access for an existing import. Example: an existing import with
	 * REFRESH_IMPORT granted but one valuation level denied yields false.
	 */
	private boolean hasWritePermission() {
		// the taskable context decides first, if present
		if (taskableContext != null)
			return taskableContext.hasWriteAccessForTaskable(getContext());
		// A new import needs only EDIT_IMPORT. Because this branch returns first,
		// hasValuationLevelAccess never sees the null importConfig of a new import.
		if (hasPendingImportNodes()) {
			return com.calnolio.permission.SecurityManager.current()
					.hasPermission(SummaPermissions.ImportPermissions.EDIT_IMPORT);
		}
		else if (!com.calnolio.permission.SecurityManager.current()
				.hasPermission(SummaPermissions.ImportPermissions.REFRESH_IMPORT)) {
			return false;
		}
		else if (!hasValuationLevelAccess()) {
			return false;
		}
		return true;
	}

	/**
	 * Assumes the importConfig attribute is set. That holds for existing imports loaded from the
	 * server, the only case that reaches this call.
	 */
	private boolean hasValuationLevelAccess() {
		SuSaImportConfig importConfig = (SuSaImportConfig) get("importConfig");
		return importConfig.isAccessPermissionGrantedForAllValuationLevels();
	}

	/**
	 * Returns the nodes which need to be locked when changing this object.
	 *
	 * @return the nodes which need to be locked
	 */
	protected Set<Long> getOIDsToLock() 
	{
		// A new import has no server object yet, so nothing is locked. An existing import locks
		// only its own object id.
		Set<Long> oidsToLock = hasPendingImportNodes() ? Collections.emptySet() : Collections.singleton(importNode.getObjectID());
		return oidsToLock;
	}

	protected void showPleaseWaitDialog(Runnable runnable)
	{
		// The forwarder is registered under the status key only for the duration of the dialog, so
		// server status messages under that key reach this dialog while the runnable executes.
		PleaseWaitStatusForwarder statusForwarder = new PleaseWaitStatusForwarder();
		SarahAccessBridge.getInstance().addStatusListener("KEY_SusaImport", statusForwarder);
		new PleaseWaitBuilder()
				.setUiContext(context)
				.setMessage(getPleaseWaitDialogMessage())
				.setStatusForwarder(statusForwarder)
				.setTask(runnable)
				.buildAndShow();
		// Removed after buildAndShow returns, so later status messages under this key no longer
		// reach this dialog.
		SarahAccessBridge.getInstance().removeStatusListener("KEY_SusaImport", statusForwarder);
	}

	@NotNull
	protected Data getPleaseWaitDialogMessage() {
		return UIText.DE("Dieser Vorgang kann einige Minuten dauern.");
	}

	/**
	 * Returns false on any validation failure, user cancellation or server error, and true after a
	 * successful create or update. On a server failure the assignment table lock is released.
	 */
	protected boolean doCommitChanges()
	{
		if (!validateBeforeSave())
			return false;

		// check settings
		boolean pendingImportNodes = hasPendingImportNodes();

		// May be null here when validateBeforeSave accepted an existing import whose consolidation
		// values are unchanged. In that case the steps that need the document are skipped.
		SuSaDocument susaDocument = (SuSaDocument) get(susaDocumentKey);

		IdentifiableView dataSourceView = (IdentifiableView) get("dataSource");
		// Split import is only asked of the server for the listed data source classes; every other
		// class counts as not split-enabled.
		boolean isDataSourceSplitImportEnabled = false;
		if (splitImportDataSourceClasses.contains(dataSourceView.getDelegateClass())) {
			try {
                isDataSourceSplitImportEnabled = ServletAccess.get(SuSaImportPanelServlet.class).readIsSplitImportEnabled(dataSourceView.getObjectID());
            } catch (ServerAccessException e) {
                ServerAccessUIUtil.showErrorMessage(context, e);
                return false;
            }
		}

		// Confirmation is only needed when a new import with produced data will be split. The
		// dialog wording switches between one import and importCount imports.
		if(susaDocument != null && pendingImportNodes && isDataSourceSplitImportEnabled)
		{
			AssignmentTableContainer assignmentTableContainer = (AssignmentTableContainer) get("assignmentTableContainer");
			// Runs only after validateBeforeSave confirmed a complete assignment, so every profit
			// center in the document has an assignment to look up.
			int importCount = countSplitImports(susaDocument, assignmentTableContainer);

			if (!LNOptionPane.showYesNoDialog(context.getXWindow(), UIText.DE("Datenimport speichern"),
				UIText.iif(importCount != 1).thenDE("Beim Speichern des Datenimports werden gemäß der Konfiguration %1 einzelne Datenimporte angelegt. Wollen Sie fortfahren?")
						.otherwise("Beim Speichern des Datenimports wird gemäß der Konfiguration ein einzelner Datenimport angelegt. Wollen Sie fortfahren?")
						.param("%1", importCount).build()))
			 return false;
		}


		// time levels are only synchronized for import types other than 1 and 2
		if(susaDocument != null && !(susaDocument.getImportType() == 2 || susaDocument.getImportType() == 1))
		{
			// Collects each distinct time level of the document that is neither closed nor
			// synchronized. An empty result makes synchronizeTimeLevels return true at once.
			Set<TimeLevelTreeDataNode> timeLevelsNeedSync = collectUnsynchronizedTimeLevels(susaDocument);
			if(!synchronizeTimeLevels(timeLevelsNeedSync))
			{
				return false; // user canceled activity or synchronization failed
			}
		}

		// update database record
		final IdentifiableView newNode;
		// New imports are created from the referenced object ids; existing ones are updated under
		// their own id. Both obtain the servlet bound to this model's lock.
		try {
			// lookup referenced objects
			IdentifiableView carryForwardAccountView = (IdentifiableView) get("carryForwardAccount");
			IdentifiableView subLedgerView = (IdentifiableView) get("subLedger");
			SuSaImportPanelServlet susaImportPanel;
			if (pendingImportNodes) {
				susaImportPanel = ServletAccess.get(SuSaImportPanelServlet.class, getLock(), true);
				long assignmentTableOID = ((IdentifiableView) get("assignmentTable")).getObjectID();
				long dataSourceOID = dataSourceView.getObjectID();
				// The carry-forward account and sub ledger are optional and are sent as null ids
				// when not chosen.
				Long carryForwardAccountOID = carryForwardAccountView != null ? carryForwardAccountView.getObjectID() : null;
				Long subLedgerOID = subLedgerView != null ? subLedgerView.getObjectID() :  null;
				// A node without a parent sends a null parent id.
				Long parentOID = importNode.getParent() != null? importNode.getParent().getObjectID() : null;

				// The created node is kept so its id can be reported through fireImportNodeRemoved
				// below.
				newNode = susaImportPanel.createSuSaImport(assignmentTableOID,
				                                            dataSourceOID,
				                                            carryForwardAccountOID,
				                                            subLedgerOID,
				                                            parentOID,
				                                            (Boolean) get("asInitialConsolidation"),
				                                            (MonthRange) get("bookingPeriod"),
				                                            (String) get("importContext"),
				                                            (SuSaDocument) get("SuSaDocument"),
				                                            (AssignmentTableContainer) get("assignmentTableContainer"),
				                                            (NameData) get("name"),
				                                            (MediaDocument) get("descriptionMediaDocument"));
			}
			else {
				// The update path keeps the current import node, since its object already exists
				// on the server.
				newNode = importNode;
				susaImportPanel = ServletAccess.get(SuSaImportPanelServlet.class, getLock(), true);
				long susaImportOID = newNode.getObjectID();
				Long carryForwardAccountOID = carryForwardAccountView != null ? carryForwardAccountView.getObjectID() : null;
				Long subLedgerOID = subLedgerView != null ? subLedgerView.getObjectID() :  null;
				Long parentOID = importNode.getParent() != null? importNode.getParent().getObjectID() : null;

				susaImportPanel.updateSuSaImport(susaImportOID,
				                                 carryForwardAccountOID,
				                                 subLedgerOID,
				                                 parentOID,
				                                 ((IdentifiableView) get("assignmentTable")).getObjectID(),
				                                 (Boolean) get("asInitialConsolidation"),
				                                 (MonthRange) get("bookingPeriod"),
				                                 (String) get("importContext"),
				                                 (SuSaDocument) get("SuSaDocument"),
				                                 (AssignmentTableContainer) get("assignmentTableContainer"),
				                                 (NameData) get("name"),
				                                 (MediaDocument) get("descriptionMediaDocument"));
			}

		}
		catch (ServerAccessException exception) {
			// Any server failure releases the assignment table lock before the user sees the
			// error. The balance/delta error code gets its own dialog showing the credit/debit
			// difference container.
			unlockAssignmentTable();
			if (Objects.equals(exception.getErrorCode(), "KEY_DifferingInBalanceAndDelta_")) {
				ImportConfigurationErrorDialog.show(context, exception.getMessageData(),
						(CreditDebitDifferenceContainer) exception.getErrorObject(), context.getAppFrameViewConfig());
				return false;
			}

			ServerAccessUIUtil.showErrorMessage(context, exception);
			return false;
		}

		// Only new imports fire an event: the non-split case passes the created node's id.
		// Updating an existing import fires nothing.
		if(pendingImportNodes && !isDataSourceSplitImportEnabled)
		{
			fireImportNodeRemoved(newNode.getObjectID());
			return true;
		}
		else if(pendingImportNodes && isDataSourceSplitImportEnabled)
		{
			// The split case instead passes the id of the selected explorer node's parent, or -2L
			// when that node has no parent.
			long importNodeOIDToRemove = -2L;
			TreeDataNode treeNode = (TreeDataNode) context.getCurrentExplorerNode();
			TreeDataNode importConnector = treeNode.getParent();
			if (importConnector != null) {
				importNodeOIDToRemove = importConnector.getObjectID();
			}

			fireImportNodeRemoved(importNodeOIDToRemove);
		}


		return true;
	}
	/**
	 * Counts an entry only when its financial area is new and its category is empty or not yet
	 * recorded. A category is only recorded when its financial area is new, because the &&
	 * short-circuits. Example: (FA10,"X"), (FA10,"Y"), (FA20,"Y"), (FA30,"") gives 3. The second
	 * entry is skipped without recording "Y", so the third still counts.
	 */
	private int countSplitImports(SuSaDocument susaDocument, AssignmentTableContainer assignmentTable)
	{
		AccountingAreaDataModel accountingAreaModel = DataModelAccess.get(AccountingAreaElementDataModelGenerator.class);

		AssignmentTableContainer.AssignmentMap accountingAreaMap = assignmentTable.getAccountingAreaAssignments();
		int result = 0;

		Set<Long> settlementUnits = new HashSet<>();
		Set<String> categories = new HashSet<>();
		for(SuSaDocument.BusinessEvent businessEvent : susaDocument.getBusinessEvents())
		{
			for (SuSaDocument.BusinessEvent.Entry entry : businessEvent.getEntries())
			{
				String profitCenterName = entry.getProfitCenter().getName();

				// find the corresponding profit center node
				ConsolidatableElementTreeDataNode dataNode
						= accountingAreaModel.getConsolidatable(accountingAreaMap.getAssignment(new AssignmentKey(profitCenterName)).getAssignmentOID());

				long settlementUnitId = -1;
				if(dataNode instanceof ProfitCenterTreeDataNode)
				{
					settlementUnitId = ((ProfitCenterTreeDataNode) dataNode).getFinancialAreaOID();
				}
				else
				{
					// Any other node type aborts counting with an IllegalStateException.
					// doCommitChanges does not catch it, so it leaves the save unhandled.
					throw new IllegalStateException(
							"Expected ProfitCenterTreeDataNode but got " + dataNode.getClass().getSimpleName() + " from assignment table."
					);
				}

				if(settlementUnits.add(settlementUnitId) && (StringUtil.isEmpty(entry.getCategory()) || categories.add(entry.getCategory())))
				{
					// new financial area with an empty or not yet seen category
					result++;
				}
			}
		}

		return result;
	}

	@NotNull
	private Set<TimeLevelTreeDataNode> collectUnsynchronizedTimeLevels(SuSaDocument susaDocument)
	{
		Set<TimeLevelTreeDataNode> timeLevelsNeedSync = new HashSet<>();

		// Collecting into a set means a time level used by several business events is checked only
		// once.
		Set<SuSaDocument.Parameter> timeLevels = susaDocument.getBusinessEvents().stream().map(SuSaDocument.BusinessEvent::getTimeLevel).collect(Collectors.toSet());
		AssignmentTableContainer assignmentTable = (AssignmentTableContainer) get("assignmentTableContainer");

		for (SuSaDocument.Parameter parameter : timeLevels)
		{
			long timeLevelOID = -1;
			if (parameter instanceof SuSaDocument.ObjectIDParameter)
			{
				// A time level given by object id is used directly.
				timeLevelOID = ((SuSaDocument.ObjectIDParameter) parameter).getObjectID();
			}
			else if (parameter instanceof SuSaDocument.NameParameter)
			{
				// A time level given by name is resolved through the time level assignments of the
				// loaded assignment table container.
				timeLevelOID = assignmentTable.getTimeLevelAssignments().
						getAssignment(new AssignmentKey(((SuSaDocument.NameParameter) parameter).getName())).getAssignmentOID();
			}
			else
			{
				// Any other parameter kind is rejected with a ClassCastException naming its class.
				throw new ClassCastException(parameter.getClass().getName());
			}

			// Only positive ids are looked up, so the -1 default and non-positive assigned ids are
			// skipped.
			if (timeLevelOID > 0)
			{
				TimeLevelTreeDataNode timeLevelDataNode = DimensionAccess.getInstance().getTimeLevel(timeLevelOID);
				// Closed time levels are never synchronized, even when unsynchronized.
				if (!timeLevelDataNode.isClosed() && !timeLevelDataNode.isSynchronized())
					timeLevelsNeedSync.add(timeLevelDataNode);
			}
		}
		return timeLevelsNeedSync;
	}

	/**
	 * Asks the user about each time level in turn and synchronizes it at once. A "no" or a server
	 * error stops the loop with false; levels synchronized earlier in the loop stay synchronized.
	 */
	private boolean synchronizeTimeLevels(Set<TimeLevelTreeDataNode> timeLevelsNeedSync)
	{
		for (TimeLevelTreeDataNode timeLevelToSync : timeLevelsNeedSync)
		{
			UITextBlock messageData = UITextBlock.textDE("Kumulierte Werte können nur in synchronisierte Plan-Datenebenen importiert werden.\n"
					+ "Soll die Plan-Datenebene '%1' jetzt synchronisiert werden?")
					.param("%1", timeLevelToSync.getNameData()).build();
			boolean shouldAbort = !LNOptionPane
					.showYesNoDialog(context.getUiContainer(), UIText.DE("Datenimport speichern"), messageData);

			if (shouldAbort) return false;

			// issue also handling wait dialog and exceptions
			try
			{
				// A new controller is created per time level. The same instance is given to the
				// servlet lookup and to the status-display call.
				final SchedulableServletRequestAbortController requestController = new SchedulableServletRequestAbortController(context);

				ServerAccessRunnable syncRunnable = () -> {
					TimeLevelSyncServlet timeLevelSyncServlet = ServletAccess.get(TimeLevelSyncServlet.class, requestController);
					SynchronizeTimeLevelParameter parameter = new SynchronizeTimeLevelParameter(timeLevelToSync.getObjectID(), true);
					timeLevelSyncServlet.executeSynchronizePlanningTimeLevel(parameter);
				};

				// Runs the synchronization request while showing status updates under the given
				// status key.
				ServerAccessUIUtil.executeServerAccessLambdaDisplayingStatusUpdates(
						context, syncRunnable, UIText.DE("Plan-Datenebene synchronisieren"),
						"TIME_LEVEL_SYNCHRONISATION", requestController);
			}
			catch (ServerAccessException e)
			{
				ServerAccessUIUtil.showErrorMessage(context, e);
				return false;
			}
		}
		return true; // all time levels synchronized (if needed)
	}

	/**
	 * Checks in order: data source chosen, import data present or nothing to re-import, assignment
	 * complete. The first failing check shows its message and returns false.
	 */
	private boolean validateBeforeSave() {
		// sanity check for selected data source
		if (get("dataSource") == null) {
			LNOptionPane.showErrorMessage(context.getXWindow(), UIText.DE("Datenimport"),
					UIText.DE("Bitte wählen Sie eine Datenquelle!"));
			return false;
		}

		// sanity check for update wizard execution
		SuSaDocument susaDocument = (SuSaDocument) get(susaDocumentKey);
		// Without import data, a new import is rejected. An existing import is also rejected if
		// any of the four consolidation values differs from the load-time snapshot. Example:
		// changing only the booking period without re-importing shows the re-import message.
		if (susaDocument == null) {
			if (hasPendingImportNodes()) {
				LNOptionPane.showErrorMessage(context.getXWindow(), UIText.DE("Datenimport"),
						UIText.DE("Bitte führen Sie den Datenimport durch!"));
			}
			else if (!Util.equals(initialConsolidation, get("asInitialConsolidation"))
					|| !Util.equals(initialBookingPeriod, get("bookingPeriod"))
					|| !Util.equals(initialCarryForwardAccount, get("carryForwardAccount"))
					|| !Util.equals(initialSubLedger, get("subLedger"))) {
				LNOptionPane.showErrorMessage(context.getUiContainer(), UIText.DE("Änderungen Speichern"),
						UITextBlock.DE("Damit die von Ihnen vorgenommenen Änderungen der Daten der Erstkonsolidierung wirksam werden,\n"
								+ "muss der Datenimport neu durchgeführt werden. Bitte importieren Sie dazu zunächst eine Datenquelle!"));

			}
			else {
				// Nothing consolidation-related changed, so saving proceeds without new import
				// data.
				return true; // no changes
			}
			return false;
		}

		// sanity check for complete assignment
		AssignmentTableContainer assignmentTableContainer = (AssignmentTableContainer) get("assignmentTableContainer");
		// Completeness is judged against the current license, obtained through
		// getSarahAccessBridge.
		if (!susaDocument.getAssignmentState(assignmentTableContainer).isAssignmentComplete(getSarahAccessBridge().getLicense())) {
			LNOptionPane.showErrorMessage(context.getUiContainer(), UIText.DE("Datenimport"),
					UIText.DE("Bei nicht vollständiger Zuordnung kann der Datenimport nicht gespeichert werden!"));
			return false;
		}

		return true;
	}

	/**
	 * Builds the default attribute map for a new import. Keys not put here read as null in
	 * loadData.
	 */
	private Map<String, Object> createNewImportData() {
		Map<String, Object> data = new HashMap<>();

		// default name
		data.put("name", UIName.DE("Neuer Datenimport").translateToName());

		// update context
		data.put("importContext", null);

		// update consolidation data
		data.put("importConfig", null);
		data.put("descriptionMediaDocument", new MediaDocument());
		data.put("asInitialConsolidation", Boolean.FALSE);

		MonthRange startupMonthRange = DimensionAccess.getInstance().getTimeLevelMonthRange(DimensionAccess.getInstance().getActualTimeLevel());
		// Converts the current month from the base data month type to the time library's Month so
		// it can be tested against the range.
		Month todayAsLnMonth = LisaTimeLegacyUtil.dataMonthToLisaMonth(ln.base_data.time.point.Month.current());
		// Uses the current month when it lies in the actual time level's month range, otherwise
		// the range's last month.
		Month editBookingPeriod = startupMonthRange.intersects(todayAsLnMonth) ? todayAsLnMonth : startupMonthRange.getLastMonth();
		data.put("bookingPeriod", editBookingPeriod);

		return data;
	}

	/**
	 * Checks whether this model shows a new import that has not been saved yet.
	 * 
	 * @return <code>true</code> if the import node has the object id of a new import
	 */
	@Override
	boolean hasPendingImportNodes() {
		// The object id -11L marks an import not yet saved. hasWritePermission, getOIDsToLock,
		// validateBeforeSave and doCommitChanges all branch on this.
		if (importNode.getObjectID() == -11L) {
			return true; // new import
		}
		else {
			return false;
		}
	}

	/**
	 * Unwraps link and task nodes to report the underlying import node.
	 *
	 * @param node the node
	 * @return the original node
	 */
	private TreeDataNode unwrapImportNode(TreeDataNode node) {
		// link nodes refer to their owner
		if (node instanceof LinkTreeDataNode) {
			// Recursion unwraps chains, for example a link to a task to an import. A null node
			// matches neither check and is returned as null, which loadData tests for.
			return unwrapImportNode(((LinkTreeDataNode) node).getOwner());
		}

		// task nodes refer to their taskable
		if (node instanceof TaskTreeDataNode) {
			return unwrapImportNode((TreeDataNode) ((TaskTreeDataNode) node).getTaskable());
		}

		return node;
	}

	/**
	 * Ensures that the assignment table information of this import has been loaded.
	 * 
	 * @return <code>true</code> if the assignment table has been loaded or is already available
	 */
	boolean ensureAssignmentTableLoaded() {
		// Requires the assignmentTable attribute to be set, since its object id is used for both
		// locking and loading.
		IdentifiableView assignmentTableView = (IdentifiableView) get("assignmentTable");

		// only try to load data if not already available
		if (get("assignmentTableContainer") == null) {
			// Once loaded, the container is cached in the attribute and later calls return true
			// without server access.
			try {
				ServerAccessCall<AssignmentTableContainer> loadAssignmentTable
						= () -> ServletAccess.get(AssignmentTablePanelServlet.class)
								.readAssignmentTableContainer(assignmentTableView.getObjectID());

				// The lock is taken before the load, so a LockingException stops before any server
				// read and leaves the container unset.
				getLock().lockObject(assignmentTableView.getObjectID());
				// Loads behind a please-wait dialog. A server failure shows the error and returns
				// false, leaving the container unset.
				AssignmentTableContainer assignmentTableContainer = ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(
						context, UIText.DE("Die Zuordnungstabelle wird geladen..."), loadAssignmentTable);
				set("assignmentTableContainer", assignmentTableContainer);
			} catch (ServerAccessException e) {
				ServerAccessUIUtil.showErrorMessage(context, e);
				return false;
			} catch (LockingException e1) {
	            LNExceptionDialogCreator.newDialog(context)
		            .withTitle(UIText.DE("Laden der Zuordnungstabelle fehlgeschlagen!"))
		            .withMessage(LNException.getMessageDataFrom(e1))
		            .withThrowable(e1)
		            .show();

				return false;
			}
		}
		return true;
	}

	/**
	 * Failures are logged and shown to the user but not rethrown. The method returns nothing, so
	 * callers cannot tell whether the lock was obtained.
	 */
	void lockAssignmentTable() {
		IdentifiableView assignmentTableView = (IdentifiableView) get("assignmentTable");
		try {
			getLock().lockObject(assignmentTableView.getObjectID());
		} catch (LockingException e1) {
			Logger.fatal(e1);
            LNExceptionDialogCreator.newDialog(context)
                    .withTitle(UIText.DE("Datenimport speichern"))
                    .withMessage(LNException.getMessageDataFrom(e1))
                    .withThrowable(e1)
                    .show();
		}
	}

	/**
	 * Unlocks only when the lock is actually held, so calling it without a prior lock or more than
	 * once does nothing.
	 */
	void unlockAssignmentTable() {
		IdentifiableView assignmentTableView = (IdentifiableView) get("assignmentTable");
		if (getLock().isHoldingLock(assignmentTableView.getObjectID())) {
			getLock().unlockObject(assignmentTableView.getObjectID());
		}
	}

	private static SarahAccessBridge getSarahAccessBridge() {
		// The bridge instance is fetched inside doPrivileged, so under a security manager the
		// lookup runs with this code's own permissions.
		return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>)SarahAccessBridge::getInstance);
	}
}
