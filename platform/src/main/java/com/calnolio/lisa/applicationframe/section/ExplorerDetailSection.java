package com.calnolio.lisa.applicationframe.section;

import com.calnolio.lisa.applicationframe.UIContainer;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.context.EDSContext;
import com.calnolio.lisa.applicationframe.navigation.NavigationController;
import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPCommitListener;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelController;
import com.calnolio.lisa.applicationframe.section.explorer.Explorer;
import com.calnolio.lisa.applicationframe.section.explorer.ExplorerViewModel;
import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.locale.DefaultExplorerDetailSectionNameSupport;
import com.calnolio.lisa.ui.AbstractUIContext;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.print.PrintableComponent;
import com.calnolio.lisa.widgets.splitpane.RotatingSplitPane;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import ln.ui_x.XWindow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A section with an {@link Explorer} and a {@link DetailPanel} side by side: the detail panel shows the sections its
 * controller gives for the node chosen in the explorer. The detail panel can be hidden and moved to any side of the
 * explorer. A tool bar may stand above both.
 */
public abstract class ExplorerDetailSection extends Section {

	/** Told when the detail panel is shown or hidden. */
	public interface VisibilityListener {

		void visibilityChanged();
	}

	/** Told when the detail panel moves to another side of the explorer. */
	public interface StateListener {

		void stateChanged(RotatingSplitPane.RotationState oldState, RotatingSplitPane.RotationState newState);
	}

	private final SectionGeneratorConfig config;
	private final DefaultExplorerDetailSectionNameSupport nameSupport;
	private final Explorer explorer = new Explorer();
	private final DetailPanel detailPanel = new DetailPanel();
	private final RotatingSplitPane splitPane = new RotatingSplitPane(explorer, detailPanel);
	private final SectionContext context = new SectionContext();
	private final List<VisibilityListener> visibilityListeners = new CopyOnWriteArrayList<>();
	private final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
	private ExplorerDetailSectionToolBar toolBar;
	private boolean detailPanelVisible;
	private int dividerLocation = -1;

	private final PropertyChangeListener explorerNodeListener = e -> explorerNodeChanged();

	/** A section with its detail panel shown, which the user cannot close. */
	protected ExplorerDetailSection(@NotNull SectionGeneratorConfig config, @NotNull DefaultExplorerDetailSectionNameSupport nameSupport) {
		this(config, true, false, nameSupport);
	}

	/**
	 * @param detailPanelVisible        whether the detail panel is shown at first
	 * @param closeDetailPanelAvailable whether the user can close the detail panel
	 */
	protected ExplorerDetailSection(@NotNull SectionGeneratorConfig config, boolean detailPanelVisible, boolean closeDetailPanelAvailable,
			@NotNull DefaultExplorerDetailSectionNameSupport nameSupport) {
		super(nameSupport.getSectionKey());
		this.config = config;
		this.nameSupport = nameSupport;
		setSectionName(nameSupport.getSectionName());
		explorer.setUIContext(context);
		detailPanel.setDetailPanelContext(context);
		detailPanel.setCloseButtonVisible(closeDetailPanelAvailable);
		// the divider may be dragged over what the detail panel shows (a chart's row of buttons would hold it at the explorer's minimum)
		detailPanel.setMinimumSize(new java.awt.Dimension(0, 0));
		detailPanel.addComponentListener(new java.awt.event.ComponentAdapter() {
			@Override
			public void componentHidden(java.awt.event.ComponentEvent e) {
				if (ExplorerDetailSection.this.detailPanelVisible) {
					setDetailPanelVisible(false);
				}
			}
		});
		explorer.getPropertyChangeFacade().addPropertyChangeListener(Explorer.SELECTED_NODE, explorerNodeListener);
		splitPane.addRotationListener((oldState, newState) -> {
			for (StateListener listener : stateListeners) {
				listener.stateChanged(oldState, newState);
			}
		});
		// laid out directly: a subclass's setDetailPanelVisible may use its fields, not set yet here
		this.detailPanelVisible = !detailPanelVisible;
		showDetailPanel(detailPanelVisible);
	}

	// ------------------------------------------------------------------ parts

	@NotNull
	public Explorer getExplorer() {
		return explorer;
	}

	/** The navigation controller of the explorer, where the section's generator gave it one; else the section's own. */
	@NotNull
	@Override
	public NavigationController getNavigationController() {
		NavigationController controller = explorer.getNavigationController();
		return controller != null ? controller : super.getNavigationController();
	}

	@NotNull
	public DetailPanel getDetailPanel() {
		return detailPanel;
	}

	/** The model of the explorer. */
	public void setExplorerViewModel(@Nullable ExplorerViewModel viewModel) {
		explorer.setViewModel(viewModel);
	}

	@Nullable
	public ExplorerViewModel getViewModel() {
		return explorer.getViewModel();
	}

	/** Decides which detail panel sections the chosen node gets. */
	public void setDetailPanelController(@Nullable DetailPanelController controller) {
		detailPanel.setDetailPanelController(controller);
		if (isSelected()) {
			detailPanel.explorerNodeChanged();
		}
	}

	/** The tool bar above explorer and detail panel; null for none. */
	/** The dimension grid shown below the section, and the panel holding its components. */
	@Nullable
	private com.calnolio.lisa.applicationframe.toolbar.DimensionGrid dimensionGrid;
	@Nullable
	private javax.swing.JPanel dimensionGridPanel;

	/** Shows the grid's components below the section (null: none); the grid is active while the section is selected. */
	public void setDimensionGrid(@Nullable com.calnolio.lisa.applicationframe.toolbar.DimensionGrid dimensionGrid) {
		if (this.dimensionGrid != null && isSelected()) {
			this.dimensionGrid.deactivate();
		}
		if (dimensionGridPanel != null) {
			remove(dimensionGridPanel);
			dimensionGridPanel = null;
		}
		this.dimensionGrid = dimensionGrid;
		if (dimensionGrid != null && dimensionGrid.getRowCount() > 0 && dimensionGrid.getColumnCount() > 0) {
			// the columns share the width, each at least as wide as its widest component wants
			dimensionGridPanel = new javax.swing.JPanel(new java.awt.GridBagLayout());
			dimensionGridPanel.setOpaque(false);
			for (int row = 0; row < dimensionGrid.getRowCount(); row++) {
				for (int column = 0; column < dimensionGrid.getColumnCount(); column++) {
					java.awt.Component component = dimensionGrid.getComponent(row, column);
					dimensionGridPanel.add(component != null ? component : javax.swing.Box.createGlue(), new java.awt.GridBagConstraints(column, row, 1, 1,
							1.0, 0.0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(row > 0 ? 2 : 0, column > 0 ? 4 : 0, 0, 0), 0, 0));
				}
			}
			add(dimensionGridPanel, BorderLayout.SOUTH);
		}
		if (dimensionGrid != null && isSelected()) {
			dimensionGrid.activate();
		}
		revalidate();
		repaint();
	}

	@Nullable
	public com.calnolio.lisa.applicationframe.toolbar.DimensionGrid getDimensionGrid() {
		return dimensionGrid;
	}

	public void setToolBar(@Nullable ExplorerDetailSectionToolBar toolBar) {
		if (this.toolBar != null) {
			if (isSelected()) {
				this.toolBar.deactivate();
			}
			remove(this.toolBar);
		}
		this.toolBar = toolBar;
		if (toolBar != null) {
			add(toolBar, BorderLayout.NORTH);
			if (isSelected()) {
				toolBar.activate();
			}
		}
		revalidate();
		repaint();
	}

	@Nullable
	public ExplorerDetailSectionToolBar getToolBar() {
		return toolBar;
	}

	@NotNull
	public DefaultExplorerDetailSectionNameSupport getNameSupport() {
		return nameSupport;
	}

	@NotNull
	public SectionGeneratorConfig getSectionGeneratorConfig() {
		return config;
	}

	// ------------------------------------------------------------------ contexts

	@NotNull
	@Override
	public UIContext getUIContext() {
		return context;
	}

	/** The context of the explorer: the frame, and the node chosen. */
	@NotNull
	public EDSContext getExplorerContext() {
		return context;
	}

	@NotNull
	public EDSContext getEDSContext() {
		return context;
	}

	/** The context of the detail panel's sections. */
	@NotNull
	public DetailPanelContext<Object> getDetailPanelContext() {
		return context;
	}

	// ------------------------------------------------------------------ layout of explorer and detail panel

	/** Shows or hides the detail panel; hidden, the explorer takes the whole section. */
	public void setDetailPanelVisible(boolean visible) {
		showDetailPanel(visible);
	}

	private void showDetailPanel(boolean visible) {
		if (visible == detailPanelVisible) {
			return;
		}
		detailPanelVisible = visible;
		if (!visible && splitPane.getParent() == this) {
			// where the divider stands, also where the preferred sizes placed it
			dividerLocation = splitPane.getUI().getDividerLocation(splitPane);
		}
		removeCenter();
		if (visible) {
			splitPane.restoreComponents();
			detailPanel.setVisible(true);
			add(splitPane, BorderLayout.CENTER);
			if (dividerLocation >= 0) {
				splitPane.setDividerLocation(dividerLocation);
			}
			if (isSelected()) {
				detailPanel.explorerNodeChanged();
			}
		} else {
			add(explorer, BorderLayout.CENTER);
		}
		revalidate();
		repaint();
		for (VisibilityListener listener : visibilityListeners) {
			listener.visibilityChanged();
		}
	}

	private void removeCenter() {
		if (splitPane.getParent() == this) {
			remove(splitPane);
		}
		if (explorer.getParent() == this) {
			remove(explorer);
		}
	}

	public boolean isDetailPanelVisible() {
		return detailPanelVisible;
	}

	/** Whether the detail panel has a button to close it. */
	public void setCloseDetailPanelAvailable(boolean available) {
		detailPanel.setCloseButtonVisible(available);
	}

	public void setDividerLocation(int location) {
		dividerLocation = location;
		if (detailPanelVisible) {
			splitPane.setDividerLocation(location);
		}
	}

	public int getDividerLocation() {
		return detailPanelVisible ? splitPane.getDividerLocation() : dividerLocation;
	}

	/** The side of the explorer the detail panel stands on. */
	@NotNull
	public RotatingSplitPane.RotationState getSplitPaneState() {
		return splitPane.getRotationState();
	}

	public void setSplitPaneState(@NotNull RotatingSplitPane.RotationState state) {
		splitPane.setRotationState(state);
	}

	public void addVisibilityListener(@NotNull VisibilityListener listener) {
		visibilityListeners.add(listener);
	}

	public void removeVisibilityListener(@NotNull VisibilityListener listener) {
		visibilityListeners.remove(listener);
	}

	public void addDetailPanelStateListener(@NotNull StateListener listener) {
		stateListeners.add(listener);
	}

	public void removeDetailPanelStateListener(@NotNull StateListener listener) {
		stateListeners.remove(listener);
	}

	/**
	 * Runs once the detail panel has taken up the explorer node chosen last (a node chosen from code is taken up at once,
	 * so it runs after the events queued now).
	 */
	public void addPostExplorerNodeChangedRunnable(@NotNull Runnable runnable) {
		SwingUtilities.invokeLater(runnable);
	}

	private void explorerNodeChanged() {
		if (detailPanelVisible && isSelected()) {
			detailPanel.explorerNodeChanged();
		}
	}

	// ------------------------------------------------------------------ life

	/** Shown: explorer, tool bar and detail panel start following their data; the detail panel shows the node. */
	@Override
	public void selected() {
		super.selected();
		explorer.sectionSelected();
		if (toolBar != null) {
			toolBar.activate();
		}
		if (dimensionGrid != null) {
			dimensionGrid.activate();
		}
		detailPanel.sectionSelected();
		if (detailPanelVisible) {
			detailPanel.explorerNodeChanged();
		}
	}

	/** Hidden: pending detail panel changes are saved or dropped, as the user says, then everything stops. */
	@Override
	public void deselected() {
		detailPanel.explorerNodeWillChange();
		detailPanel.sectionDeselected();
		if (toolBar != null) {
			toolBar.deactivate();
		}
		if (dimensionGrid != null) {
			dimensionGrid.deactivate();
		}
		explorer.sectionDeselected();
		super.deselected();
	}

	/** The explorer's tree is printed. */
	@Nullable
	@Override
	public PrintableComponent getPrintableComponent() {
		return explorer.getTreeTable();
	}

	/** The context of the explorer and of the detail panel's sections. */
	private final class SectionContext extends AbstractUIContext implements EDSContext, DetailPanelContext<Object> {

		@Override
		public UIContainer getUiContainer() {
			return config.getUiContainer();
		}

		@Override
		public XWindow getXWindow() {
			XWindow window = XWindow.ancestorOf(ExplorerDetailSection.this);
			return window != null ? window : config.getXWindow();
		}

		@Override
		public AppFrameViewConfig getAppFrameViewConfig() {
			return config.getAppFrameViewConfig();
		}

		@Override
		public Object getCurrentExplorerNode() {
			return explorer.getCurrentExplorerNode();
		}

		@Override
		public DefaultExplorerDetailSection getDefaultExplorerDetailSection() {
			if (!(ExplorerDetailSection.this instanceof DefaultExplorerDetailSection)) {
				throw new IllegalStateException("the section is no DefaultExplorerDetailSection: " + getKey());
			}
			return (DefaultExplorerDetailSection) ExplorerDetailSection.this;
		}

		@Override
		public void navigateTo(NavigationPoint navigationPoint) {
			super.navigateTo(navigationPoint);
		}

		@Override
		public boolean isEditing() {
			return detailPanel.getPanelStateController().isEditing();
		}

		@Override
		public DetailPanel getDetailPanel() {
			return detailPanel;
		}

		@Override
		public void refreshDetailPanel() {
			detailPanel.refreshDetailPanel();
		}

		@Override
		public List getCurrentDPSections() {
			return detailPanel.getCurrentDPSections();
		}

		/** Scrolls the detail panel to the section and gives it the focus. */
		@Override
		public void setCurrentDPSection(DPSection dpSection) {
			SwingUtilities.invokeLater(() -> {
				Rectangle bounds = SwingUtilities.convertRectangle(dpSection.getParent(), dpSection.getBounds(), detailPanel);
				detailPanel.scrollRectToVisible(bounds);
				dpSection.requestFocusInWindow();
			});
		}

		@Override
		public void commitChanges() {
			detailPanel.getPanelStateController().commitChanges();
		}

		@Override
		public void addDPCommitListener(DPCommitListener listener) {
			detailPanel.getPanelStateController().addDPCommitListener(listener);
		}

		@Override
		public void removeDPCommitListener(DPCommitListener listener) {
			detailPanel.getPanelStateController().removeDPCommitListener(listener);
		}
	}
}
