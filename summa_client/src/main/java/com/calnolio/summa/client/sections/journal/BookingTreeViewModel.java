/*
 * Supplies a one-column journal tree to its owner JournalTreeViewModel. A hidden virtual root
 * holds a shared report node, whose children come from the manager's cached report, and the model
 * root that update fetches for the current company and period. While a business event is being
 * created, a temporary node appears as an extra child of the chosen parent. The view model listens
 * to JournalDataModelManager only while its section is selected. When an announced commit matches
 * a changed node from a journal event, that node is selected and the temporary state is dropped.
 */
package com.calnolio.summa.client.sections.journal;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.context.EDSContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.MapTreeDataModelEvent;
import com.calnolio.summa.client.sections.BookingUtil;
import com.calnolio.summa.client.sections.journal.wizard.NewBusinessEventTreeDataNode;
import com.calnolio.summa.shared.container.businessevent.BusinessEventDataContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.notification.JournalKey;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.tree.TreePath;

import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.Nullable;

public class BookingTreeViewModel implements JournalTreeViewModelDelegate, JournalDataModelManager.Listener,
		BusinessEventDPSectionModel.NewEventNodeHelper {

	/**
	 * One instance is shared by all view models, and isReport compares by identity, so only this
	 * exact object counts as the report node.
	 */
	private static final TreeDataNode reportNode = new TreeDataNode(-124, UIName.DE("Mein Report"), null, URIPath.NIL);
	static {
		reportNode.setSymbol(Symbol.REPORT_16);
		reportNode.setRowFormatID(Resources.FORMAT_FOLDER_4_STANDARD_BOLD);
	}

	private JournalDataModelManager dataModelManager;
	/**
	 * Non-null only from startNewEvent until clearNewEventNode; while it is set, it is served as
	 * an extra child of its parent.
	 */
	private TreeDataNode newEventNode;
	private IdentifiableView pendingView;
	/**
	 * Nodes from journal events received while a new event is open, so a commit can match a node
	 * that arrived before or after it was announced.
	 */
	private final Set<TreeDataNode> changedNodes = new HashSet<>();
	private JournalTreeViewModel owner;
	private EDSContext context;
	private TimeLevelTreeDataNode timeLevel;
	private FinancialAreaTreeDataNode financialArea;
	private TreeDataNode modelRoot;

	public BookingTreeViewModel(EDSContext context) {
		this.context = context;
		dataModelManager = JournalDataModelManager.getInstance();
	}

	@Override
	public LNCellFormat getCellFormat(Object item, int column) {
		return null;
	}

	@Override
	public List<Class<? extends DPSection>> getCurrentDPSectionClassList(IdentifiableView item) {
		if (isReport(item)) {
			return Collections.singletonList(ReportDPSection.class);
		}
		// Journal folders get their own section; all other nodes use the sections BookingUtil maps
		// to their delegate class.
		if (item.getDelegateClass().equals("com.calnolio.summa.database.model.businessevent.report.JournalFolder")) {
			return Collections.singletonList(JournalFolderDPSection.class);
		}
		return BookingUtil.getDPSectionClassesForBE(item.getDelegateClass());
	}

	@Override
	public void configureDPSectionModel(DPSectionModel dpSectionModel, boolean newEntry) {
		// Only business event models receive the template's default container, and they get this
		// helper only when newEntry is false.
		if (newEventNode != null && dpSectionModel instanceof BusinessEventDPSectionModel) {
			Object defaultUserObject = newEventNode.getUserObject("defaultUserObject");
			((BusinessEventDPSectionModel) dpSectionModel).setDefaultContainer((BusinessEventDataContainer) defaultUserObject);
			if (!newEntry) {
				((BusinessEventDPSectionModel) dpSectionModel).setNewEventNodeHelper(this);
			}
		}
	}

	void startNewEvent(TreeDataNode beParent, TreeDataNode beTemplate) {
		// Only one new event may be open at a time; a second start fails until clearNewEventNode
		// runs.
		if (newEventNode != null) {
			throw new IllegalArgumentException("Already using newEvent @ " + newEventNode.getParent() + ", Class: " + newEventNode.getDelegateClass());
		}
		// Copies the template's ID, name, delegate class, symbol, row format and default
		// container, so the node renders and configures like the template.
		newEventNode = new NewBusinessEventTreeDataNode(beTemplate.getObjectID(), beTemplate.getNameData(), beTemplate.getDelegateClass());
		newEventNode.setParent(beParent);
		newEventNode.setSymbol(beTemplate.getSymbol());
		newEventNode.setRowFormatID(beTemplate.getRowFormatID());
		newEventNode.setUserObject("defaultUserObject", beTemplate.getUserObject("defaultUserObject"));
		// The reset makes the tree re-query child counts, which now include the temporary node.
		owner.fireTreeTableTotalReset();

		TreePath path = owner.getPath(beParent).pathByAddingChild(newEventNode);
		owner.selectPath(path);
		if (!context.getDefaultExplorerDetailSection().isDetailPanelVisible()) {
			context.getDefaultExplorerDetailSection().setDetailPanelVisible(true);
		}

		// Runs after the explorer has handled the node change, so edit mode and focus apply to the
		// new node's section.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				context.getDefaultExplorerDetailSection().getDetailPanel().getPanelStateController().enterEditMode();
				context.getDefaultExplorerDetailSection().getDetailPanel().requestFocusForCurrentDPSection();
			}
		};
		context.getDefaultExplorerDetailSection().addPostExplorerNodeChangedRunnable(runnable);
	}

	@Override
	public void setOwner(JournalTreeViewModel owner) {
		this.owner = owner;
	}

	@Override
	public void sectionSelected() {
		// A temporary node left over from an earlier visit is discarded, and the tree is reset so
		// that it disappears.
		dataModelManager.addListener(this);
		if (newEventNode != null) {
			clearNewEventNode();
			fireOwnerTreeTableTotalReset();
		}
	}

	@Override
	public void sectionDeselected() {
		dataModelManager.removeListener(this);
	}

	@Override
	public TreeDataNode getRoot() {
		// A new hidden root is built on each call, with the report node at index 0 and the model
		// root at index 1; getNodeToExpandOnJournalChange relies on this order.
		TreeDataNode virtualRoot = new TreeDataNode(Name.NIL, "");
		virtualRoot.setChildren(Arrays.asList(reportNode, modelRoot));
		return virtualRoot;
	}

	@Override
	public boolean isRootVisible() {
		return false;
	}

	@Override
	public void update(FinancialAreaTreeDataNode currentCompany, TimeLevelTreeDataNode currentPeriod) {
		this.financialArea = currentCompany;
		this.timeLevel = currentPeriod;

		modelRoot = dataModelManager.getTreeDataModel(financialArea, timeLevel).getRoot();
	}

	@Override
	public TimeLevelTreeDataNode getTimeLevel() {
		return timeLevel;
	}

	@Override
	public FinancialAreaTreeDataNode getFinancialArea() {
		return financialArea;
	}

	@Override
	public boolean isModelLoaded() {
		return !dataModelManager.isLoadingNode(modelRoot);
	}

	@Override
	public Object getChild(Object node, int index) {
		TreeDataNode treeNode = (TreeDataNode) node;
		// The temporary node sits one past the last real child; for example, with 3 children,
		// index 3 returns it.
		if (isNewEventUnder(treeNode) && index == treeNode.getChildCount()) {
			return newEventNode;
		}
		else if (isReport(treeNode)) {
			// The cache is keyed by the current company and period object IDs, so update must have
			// run first.
			List<TreeDataNode> report = dataModelManager.getCachedReport(new JournalKey(financialArea.getObjectID(), timeLevel.getObjectID()));
			return report.get(index);
		}
		else {
			return treeNode.getChild(index);
		}
	}

	@Override
	public int getChildCount(Object node) {
		TreeDataNode treeNode = (TreeDataNode) node;
		if (isNewEventUnder(treeNode)) {
			return treeNode.getChildCount() + 1;
		}
		else if (isReport(treeNode)) {
			List<TreeDataNode> report = dataModelManager.getCachedReport(new JournalKey(financialArea.getObjectID(), timeLevel.getObjectID()));
			return report.size();
		}
		else {
			return treeNode.getChildCount();
		}
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		TreeDataNode treeParent = (TreeDataNode) parent;
		TreeDataNode treeChild = (TreeDataNode) child;

		if (isReport(parent)) {
			List<TreeDataNode> report = dataModelManager.getCachedReport(new JournalKey(financialArea.getObjectID(), timeLevel.getObjectID()));
			return report.indexOf(treeChild);
		}

		// Uses the parent's own index unless a new event hangs under this parent and the child is
		// the temporary node, or is the parent's last child when that child is the report node.
		if (newEventNode == null
				// parent does not hold the new event
				|| !treeParent.equals(newEventNode.getParent())
				// last child is not the report node and child is not the new event
				|| ((treeParent.getChildCount() <= 0 || !isReport(treeParent.getChild(treeParent.getChildCount() - 1))) && !newEventNode.equals(treeChild))
				// last child is the report node and child is neither the new event nor that last child
				|| !newEventNode.equals(treeChild) && !treeChild.equals(treeParent.getChild(treeParent.getChildCount() - 1))) {
			return treeParent.getIndexOfChild(treeChild);
		}
		else if (treeParent.getChildCount() > 0 && isReport(treeParent.getChild(treeParent.getChildCount() - 1)) && newEventNode.equals(treeChild)) {
			return treeParent.getChildCount() - 1;
		}
		else {
			// Index equals the child count, for the temporary node without a trailing report node
			// or for a trailing report node; for example, 3 for 3 children and 0 for an empty
			// parent.
			return treeParent.getChildCount();
		}
	}

	@Override
	public Object getParent(Object node) {
		return ((TreeDataNode) node).getParent();
	}

	@Override
	public void notifyForNewBusinessEventCommit(IdentifiableView view) {
		// Stores the view first, so nodes already collected from journal events can match it at
		// once.
		pendingView = view;
		applyPendingCommit();
	}

	@Override
	public void journalChanged(@Nullable DataModelEvent dataModelEvent) {
		// The owner is updated for every event, including null; only the commit matching is
		// limited to action type 53.
		owner.update();

		if (dataModelEvent instanceof MapTreeDataModelEvent && dataModelEvent.getActionType() == 53) {
			MapTreeDataModelEvent mapTreeDataModelEvent = (MapTreeDataModelEvent) dataModelEvent;
			if (newEventNode != null) {
				changedNodes.add(mapTreeDataModelEvent.getNode());
				applyPendingCommit();
			}
		}
	}

	@Override
	public Object getDataItem(Object node, int column) {
		switch (column) {
			case 0:
				return node;
		}
		// Any column other than 0 fails, matching getColumnCount.
		throw new IllegalStateException("snh: " + column);
	}

	@Override
	public void setDataItem(Object node, Object newValue) {
		// intentionally empty
	}

	@Override
	public int getColumnCount() {
		return 1;
	}

	@Override
	public LNTableCellType getCellType(Object item, int column) {
		return null;
	}

	public static boolean isReport(Object node) {
		return node == reportNode;
	}

	@Override
	public TreeDataNode getNewEventNode() {
		return newEventNode;
	}

	@Override
	public void clearNewEventNode() {
		// All new-event state is reset together, so the next startNewEvent begins with no stale
		// changed nodes.
		newEventNode = null;
		pendingView = null;
		changedNodes.clear();
	}

	@Override
	public void setCurrentNode(TreeDataNode node) {
		// Nodes with no path in the owner's tree are ignored.
		if (owner.getPath(node) != null) {
			owner.setCurrentNode(node);
		}
	}

	@Override
	public void fireOwnerTreeTableTotalReset() {
		owner.fireTreeTableTotalReset();
	}

	@Override
	public TreeDataNode getNodeToExpandOnJournalChange() {
		return getRoot().getChild(1);
	}

	private boolean isNewEventUnder(TreeDataNode node) {
		// Parents are compared with equals, not identity.
		return newEventNode != null && newEventNode.getParent().equals(node);
	}

	/**
	 * Once the committed node has arrived in the journal, selects it and drops the temporary new event node.
	 */
	private void applyPendingCommit() {
		assert LNSwingUtilities.isEventDispatchThread();
		// Returns when no commit is announced or the committed node has not arrived yet; a later
		// journal event retries.
		if (pendingView == null) {
			return;
		}

		final TreeDataNode node = findCommittedNode();
		if (node == null) {
			return;
		}

		if (context.isEditing()) {
			// defer while the detail panel is still editing
			LNSwingUtilities.invokeLater(() -> finishNewEvent(node));
		}
		else {
			finishNewEvent(node);
		}
	}

	private void finishNewEvent(TreeDataNode newEventNode) {
		// Selects the committed node before the temporary node is dropped and the tree reset.
		setCurrentNode(newEventNode);
		clearNewEventNode();
		fireOwnerTreeTableTotalReset();
	}

	@Nullable
	private TreeDataNode findCommittedNode() {
		assert pendingView != null;
		// Returns the first changed node whose object ID equals the pending view's; if several
		// match, HashSet iteration order decides which.
		for (TreeDataNode changed : changedNodes) {
			if (changed.getObjectID() == pendingView.getObjectID()) {
				return changed;
			}
		}
		return null;
	}

}
