package com.calnolio.summa.client.sections.journal;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.context.EDSContext;
import com.calnolio.lisa.applicationframe.context.ExplorerContext;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.applicationframe.section.explorer.Explorer;
import com.calnolio.lisa.applicationframe.section.explorer.ExplorerViewModel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.AbstractJournalNavigationPoint;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.util.LinkedList;

import javax.swing.tree.TreePath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The explorer model of a journal-like tree (bookings, counter booking rules, sales tax, journal
 * folders): the tree, cells and formats come from its delegate, which it loads for the financial
 * area and time level chosen in the view config (or given by a selection context).
 */
public final class JournalTreeViewModel extends AbstractLNTreeTableViewModel implements ExplorerViewModel {

	/** Where the tree is shown. */
	public interface SectionContext {
		@NotNull
		ExplorerContext getExplorerContext();

		void setRootVisible(boolean visible);

		@Nullable
		Object getCurrentExplorerNode();

		void requestFocusOnUpdate();

		void setCurrentExplorerNode(TreePath path, int row);
	}

	/** Gives the financial area and time level to show instead of the view config's. */
	public interface JournalSelectionContext {
		FinancialAreaTreeDataNode getFinancialArea();

		TimeLevelTreeDataNode getTimeLevel();

		boolean isProfitCenterSelected();
	}

	/** Told when the tree has been loaded for a navigation point, or why it couldn't be. */
	public abstract static class LoadingObserver {
		private final AbstractJournalNavigationPoint navigationPoint;

		protected LoadingObserver(@NotNull AbstractJournalNavigationPoint navigationPoint) {
			this.navigationPoint = navigationPoint;
		}

		@NotNull
		public AbstractJournalNavigationPoint getNavigationPoint() {
			return navigationPoint;
		}

		public abstract void succeeded();

		public abstract void navigationExceptionOccurred(NavigationException e);
	}

	private final SectionContext sectionContext;
	private final JournalTreeViewModelDelegate delegate;
	@Nullable
	private JournalSelectionContext selectionContext;
	/** A node below the delegate's root shown as root instead, or null. */
	@Nullable
	private Object rootOverride;
	/** A navigation waiting for its journal to be read (e.g. from a Beleg's link), told once the journal is loaded. */
	@Nullable
	private LoadingObserver pendingObserver;

	private JournalTreeViewModel(@NotNull SectionContext sectionContext, @NotNull JournalTreeViewModelDelegate delegate) {
		super(null);
		this.sectionContext = sectionContext;
		this.delegate = delegate;
		delegate.setOwner(this);
	}

	@NotNull
	public static JournalTreeViewModel create(@NotNull SectionContext sectionContext, @NotNull JournalTreeViewModelDelegate delegate) {
		return new JournalTreeViewModel(sectionContext, delegate);
	}

	/** For the explorer of an explorer-and-detail section. */
	@NotNull
	public static JournalTreeViewModel createForSection(@NotNull EDSContext context, @NotNull JournalTreeViewModelDelegate delegate) {
		return create(new SectionContext() {
			@NotNull
			@Override
			public ExplorerContext getExplorerContext() {
				return context;
			}

			@Override
			public void setRootVisible(boolean visible) {
				getExplorer().setRootVisible(visible);
			}

			@Nullable
			@Override
			public Object getCurrentExplorerNode() {
				return context.getCurrentExplorerNode();
			}

			@Override
			public void requestFocusOnUpdate() {
				getExplorer().requestFocus();
			}

			@Override
			public void setCurrentExplorerNode(TreePath path, int row) {
				getExplorer().setCurrentExplorerNode(path, row);
			}

			private Explorer getExplorer() {
				return context.getDefaultExplorerDetailSection().getExplorer();
			}
		}, delegate);
	}

	public void setSelectionContext(@Nullable JournalSelectionContext selectionContext) {
		this.selectionContext = selectionContext;
	}

	/** Shows the given node (below the delegate's root) as root. */
	public void setRoot(@Nullable Object root) {
		rootOverride = root;
		fireTreeTableTotalReset();
	}

	@Nullable
	public FinancialAreaTreeDataNode getFinancialArea() {
		return delegate.getFinancialArea();
	}

	@Nullable
	public TimeLevelTreeDataNode getTimeLevel() {
		return delegate.getTimeLevel();
	}

	/** Loads the tree for the selected financial area and time level (selection context, else view config). */
	public void update() {
		FinancialAreaTreeDataNode financialArea;
		TimeLevelTreeDataNode timeLevel;
		if (selectionContext != null) {
			financialArea = selectionContext.getFinancialArea();
			timeLevel = selectionContext.getTimeLevel();
		} else {
			ClarkAppFrameViewConfig viewConfig = (ClarkAppFrameViewConfig) sectionContext.getExplorerContext().getAppFrameViewConfig();
			IdentifiableView consolidatable = viewConfig.getJournalConsolidatable();
			IdentifiableView journalTimeLevel = viewConfig.getJournalTimeLevel();
			financialArea = consolidatable == null ? null : ConsolidatableElementClientUtil.getFinancialArea(consolidatable.getObjectID());
			timeLevel = journalTimeLevel == null ? null : DimensionAccess.getInstance().getTimeLevel(journalTimeLevel.getObjectID());
		}
		load(financialArea, timeLevel);
	}

	private void load(@Nullable FinancialAreaTreeDataNode financialArea, @Nullable TimeLevelTreeDataNode timeLevel) {
		delegate.update(financialArea, timeLevel);
		rootOverride = null;
		// the tree is told first, so showing the root builds it on the loaded journal
		fireTreeTableTotalReset();
		sectionContext.setRootVisible(delegate.isRootVisible());
		TreeDataNode toExpand = delegate.getNodeToExpandOnJournalChange();
		// a hidden root (the Buchungsregeln' area) is no node to show: its children stand open anyway
		if (toExpand != null && (delegate.isRootVisible() || toExpand != delegate.getRoot()) && sectionContext.getCurrentExplorerNode() == null) {
			sectionContext.setCurrentExplorerNode(getPath(toExpand), 0);
		}
		sectionContext.requestFocusOnUpdate();
		LoadingObserver observer = pendingObserver;
		if (observer != null && delegate.isModelLoaded()) {
			pendingObserver = null;
			observer.succeeded();
		}
	}

	/** Loads the tree for the navigation point's financial area and time level, then tells the observer. */
	public void load(@NotNull LoadingObserver observer) {
		AbstractJournalNavigationPoint point = observer.getNavigationPoint();
		FinancialAreaTreeDataNode financialArea = ConsolidatableElementClientUtil.getFinancialArea(point.getFinancialAreaOID());
		TimeLevelTreeDataNode timeLevel = DimensionAccess.getInstance().getTimeLevel(point.getTimeLevelOID());
		if (financialArea == null || timeLevel == null) {
			observer.navigationExceptionOccurred(NavigationException.invalidNotFound(String.valueOf(point)));
			return;
		}
		if (selectionContext == null) {
			// the journal is chosen where update reads it, so a journal read later (journalChanged) keeps the point's
			ClarkAppFrameViewConfig viewConfig = (ClarkAppFrameViewConfig) sectionContext.getExplorerContext().getAppFrameViewConfig();
			viewConfig.setJournalConsolidatablePath(point.getJournalConsolidatablePath() != null ? point.getJournalConsolidatablePath()
					: financialArea.getPathToRoot());
			viewConfig.setJournalTimeLevel(timeLevel);
		}
		if (!financialArea.equals(delegate.getFinancialArea()) || !timeLevel.equals(delegate.getTimeLevel()) || !delegate.isModelLoaded()) {
			load(financialArea, timeLevel);
		}
		if (delegate.isModelLoaded()) {
			observer.succeeded();
		} else {
			pendingObserver = observer;
		}
	}

	/** Forgets the shown root and redraws the whole tree. */
	public void resetTree() {
		rootOverride = null;
		fireTreeTableTotalReset();
	}

	/** Makes the node the explorer's current node. */
	public void setCurrentNode(@NotNull TreeDataNode node) {
		selectPath(getPath(node));
	}

	public void selectPath(@NotNull TreePath path) {
		sectionContext.setCurrentExplorerNode(path, 0);
	}

	@NotNull
	public JournalFormatModel createJournalFormatModel() {
		return new JournalFormatModel(this);
	}

	@Override
	@Nullable
	public Object getRoot() {
		if (rootOverride != null) {
			return rootOverride;
		}
		// nothing is loaded before the first update, which names the financial area
		return delegate.getFinancialArea() != null && delegate.isModelLoaded() ? delegate.getRoot() : null;
	}

	/** The path from the shown root to the node. */
	@Override
	public TreePath getPath(Object node) {
		LinkedList<Object> path = new LinkedList<>();
		Object root = getRoot();
		for (Object n = node; n != null; n = n == root ? null : getParent(n)) {
			path.addFirst(n);
		}
		return new TreePath(path.toArray());
	}

	@Override
	public Object getChild(Object parent, int index) {
		return delegate.getChild(parent, index);
	}

	@Override
	public int getChildCount(Object parent) {
		return parent != null && delegate.isModelLoaded() ? delegate.getChildCount(parent) : 0;
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		return delegate.getIndexOfChild(parent, child);
	}

	@Override
	public boolean isLeaf(Object node) {
		return getChildCount(node) == 0;
	}

	@Override
	public Object getParent(Object node) {
		return node == rootOverride ? null : delegate.getParent(node);
	}

	@Override
	public int getColumnCount() {
		return delegate.getColumnCount();
	}

	@Override
	public Object getDataItem(Object node, int column) {
		return delegate.getDataItem(node, column);
	}

	@Override
	public LNTableCellType getCellType(Object node, int column) {
		LNTableCellType type = delegate.getCellType(node, column);
		return type != null ? type : super.getCellType(node, column);
	}

	@Override
	public boolean setDataItem(Object node, int column, Object value) {
		delegate.setDataItem(node, value);
		return true;
	}

	public LNCellFormat getCellFormat(Object node, int column) {
		return delegate.getCellFormat(node, column);
	}

	@Override
	public void sectionSelected() {
		delegate.sectionSelected();
		// the journal is read anew before the detail panel shows the node chosen: an entry cancelled while the section
		// was hidden (e.g. by a later run of its import) is no longer chosen
		if (delegate.getFinancialArea() != null) {
			update();
		}
	}

	@Override
	public void sectionDeselected() {
		delegate.sectionDeselected();
	}
}
