package com.calnolio.summa.client.sections.counterbooking;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.context.EDSContext;
import com.calnolio.lisa.widgets.treetable.LNTreeTableExpansionController;
import com.calnolio.lisa.widgets.treetable.LNTreeTableModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.sarah.shared.datamodel.TreeDataNodeWrapper;
import com.calnolio.summa.client.misc.AccountManager;
import com.calnolio.summa.client.sections.journal.JournalTreeViewModel;
import com.calnolio.summa.client.sections.journal.automaticbooking.CounterBookingRulesSectionUtil;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.container.CreatableWorkspaceElement;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerMapWrapper;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerValueType;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingRulesDataContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionModelElement;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;
import com.calnolio.summa.shared.positionelement.TypeOwnerTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.tree.TreePath;

import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The tree the counter booking rules are configured on: the position models of the ledgers
 * around the financial area's general ledger (under one root), their positions and, below each
 * position, its accounts (as {@link AccountWrapper}s).
 */
public final class CounterBookingRulesTreeViewModel {

	/** What the tree needs from the section: where it is shown and the rules of the current area and time level. */
	public interface Delegate {
		JournalTreeViewModel getOwner();

		ClarkAppFrameViewConfig getViewConfig();

		@Nullable
		CounterBookingContainerMapWrapper getCounterBookingRulesDataContainer(TreeDataNode node);

		@Nullable
		CounterBookingRulesDataContainer getAssociatedContainer(TreeDataNode node, CounterBookingContainerValueType valueType);

		@Nullable
		FinancialAreaTreeDataNode getFinancialArea();

		@Nullable
		TimeLevelTreeDataNode getTimeLevel();
	}

	/** The position models shown and the listeners on them. */
	public interface CounterBookingRulesTreeViewModelDelegate {
		void registerListener(DataModelListener dataModelListener, AccountManager.Listener accountListener);

		void deregisterListener(DataModelListener dataModelListener, AccountManager.Listener accountListener);

		List<TreeDataNode> getRoots();
	}

	/** An account shown below its position in the rules tree. */
	public static final class AccountWrapper extends TreeDataNodeWrapper implements PositionModelElement {
		private final AccountTreeDataNode account;

		public AccountWrapper(@NotNull AccountTreeDataNode account, @NotNull TreeDataNode position) {
			super(account);
			this.account = account;
			setParent(position);
		}

		@NotNull
		@Override
		public AccountTreeDataNode getWrappedNode() {
			return account;
		}

		@Override
		public CreatableWorkspaceElement getCreatableWorkspaceElement() {
			return account.getCreatableWorkspaceElement();
		}

		@Override
		public long getPositionModelOID() {
			return account.getPositionModelOID();
		}
	}

	/** Expands the positions; accounts have nothing below them. */
	public static final class ExpansionController implements LNTreeTableExpansionController {
		private final CounterBookingRulesTreeViewModel treeViewModel;

		public ExpansionController(@NotNull CounterBookingRulesTreeViewModel treeViewModel) {
			this.treeViewModel = treeViewModel;
		}

		@Override
		public byte getExpansionMode(LNTreeTableModel model, LNTreeTableSelection selection, TreePath path) {
			Object node = path.getLastPathComponent();
			return node instanceof AccountWrapper || treeViewModel.getChildCount(node) == 0 ? KEEP : EXPAND;
		}
	}

	/** Keeps positions in their model order before the accounts, which are ordered by name. */
	public static final Comparator<Object> counterBookingRulesTreeViewModelComparator = (o1, o2) -> {
		boolean account1 = o1 instanceof AccountWrapper;
		boolean account2 = o2 instanceof AccountWrapper;
		if (account1 != account2) {
			return account1 ? 1 : -1;
		}
		return account1 ? AccountManager.alphabeticalComparator.compare((AccountWrapper) o1, (AccountWrapper) o2) : 0;
	};

	private final Delegate delegate;
	private final EDSContext context;
	private final AccountManager.Listener accountListener;
	private final DataModelListener dataModelListener = this::positionModelChanged;
	private final Map<TreeDataNode, List<Object>> childCache = new HashMap<>();
	@Nullable
	private CounterBookingRulesTreeViewModelDelegate positionModels;
	@Nullable
	private TreeDataNode root;
	private boolean active;

	public CounterBookingRulesTreeViewModel(@NotNull Delegate delegate, @NotNull EDSContext context,
			@NotNull AccountManager.Listener accountListener) {
		this.delegate = delegate;
		this.context = context;
		this.accountListener = accountListener;
	}

	public EDSContext getContext() {
		return context;
	}

	private void positionModelChanged(DataModelEvent event) {
		childCache.clear();
		delegate.getOwner().fireTreeTableTotalReset();
	}

	public void activate() {
		active = true;
		if (positionModels != null) {
			positionModels.registerListener(dataModelListener, accountListener);
		}
	}

	public void deactivate() {
		if (positionModels != null) {
			positionModels.deregisterListener(dataModelListener, accountListener);
		}
		active = false;
	}

	/** Drops the tree; it is built anew for the current financial area on the next read. */
	public void resetTree() {
		if (positionModels != null && active) {
			positionModels.deregisterListener(dataModelListener, accountListener);
		}
		positionModels = null;
		root = null;
		childCache.clear();
	}

	/** One root above the position models of the ledgers around the financial area's general ledger. */
	@Nullable
	public TreeDataNode getRoot() {
		if (root == null) {
			FinancialAreaTreeDataNode financialArea = delegate.getFinancialArea();
			if (financialArea == null) {
				return null;
			}
			positionModels = new CounterBookingRulesLedgerTreeViewModel(financialArea);
			if (active) {
				positionModels.registerListener(dataModelListener, accountListener);
			}
			root = new TreeDataNode(financialArea.getObjectID(), financialArea.getNameData(), financialArea.getDelegateClass(),
					URIPath.NIL);
		}
		return root;
	}

	private List<Object> getChildren(Object parent) {
		if (!(parent instanceof TreeDataNode) || parent instanceof AccountWrapper) {
			return Collections.emptyList();
		}
		TreeDataNode node = (TreeDataNode) parent;
		return childCache.computeIfAbsent(node, n -> {
			List<Object> children = new ArrayList<>();
			if (n == root) {
				children.addAll(positionModels == null ? Collections.emptyList() : positionModels.getRoots());
			} else {
				children.addAll(n.getChildren());
				if (n instanceof PositionTreeDataNode) {
					for (AccountTreeDataNode account : AccountManager.getInstance().getAccounts((PositionTreeDataNode) n)) {
						children.add(new AccountWrapper(account, n));
					}
				}
			}
			return children;
		});
	}

	public Object getChild(Object parent, int index) {
		return getChildren(parent).get(index);
	}

	public int getChildCount(Object parent) {
		return getChildren(parent).size();
	}

	public int getIndexOfChild(Object parent, Object child) {
		return getChildren(parent).indexOf(child);
	}

	@Nullable
	public Object getParent(Object node) {
		if (node == root || !(node instanceof TreeDataNode)) {
			return null;
		}
		if (positionModels != null && positionModels.getRoots().contains(node)) {
			return root;
		}
		return ((TreeDataNode) node).getParent();
	}

	/** The node in the first column; in the second, for an account or typed position, the text of the rule it books by (its own or one above). */
	public Object getDataItem(Object node, int column) {
		if (column == 0) {
			return node;
		}
		if (!(node instanceof AccountWrapper || node instanceof TypeOwnerTreeDataNode && ((TypeOwnerTreeDataNode) node).getType() != null)) {
			return null;
		}
		CounterBookingRulesDataContainer rules = delegate.getAssociatedContainer((TreeDataNode) node,
				CounterBookingRulesSectionUtil.getCounterBookingContainerValueType((TreeDataNode) node));
		return rules == null ? null : rules.getReportGenerator(delegate.getTimeLevel()).createTextOutput();
	}

	public int getColumnCount() {
		return 2;
	}

	/** The tree's cells aren't edited; rules are changed in the detail panel. */
	public boolean setDataItem(Object node, Object value) {
		return false;
	}

	/** Whether every node below the given one has rules, directly or through all of its own children. */
	public boolean isAllChildrenConfigured(@NotNull TreeDataNode node) {
		List<Object> children = getChildren(node);
		if (children.isEmpty()) {
			return false;
		}
		for (Object child : children) {
			TreeDataNode childNode = (TreeDataNode) child;
			if (delegate.getCounterBookingRulesDataContainer(rulesNode(childNode)) == null && !isAllChildrenConfigured(childNode)) {
				return false;
			}
		}
		return true;
	}

	/** Rules are kept on accounts, not on their wrappers. */
	private static TreeDataNode rulesNode(TreeDataNode node) {
		return node instanceof AccountWrapper ? ((AccountWrapper) node).getWrappedNode() : node;
	}
}
