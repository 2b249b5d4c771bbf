package com.calnolio.lisa.applicationframe.section.explorer;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.editcontrol.KeepsEditingException;
import com.calnolio.lisa.applicationframe.navigation.NavigationController;
import com.calnolio.lisa.beans.PropertyChangeFacade;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.util.print.HeaderFooter;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.table.SelectionVetoException;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.lisa.widgets.treetable.ExplorerVisibilityViewModel;
import com.calnolio.lisa.widgets.treetable.LNExpandedNodesController;
import com.calnolio.lisa.widgets.treetable.LNTreeTable;
import com.calnolio.lisa.widgets.treetable.LNTreeTableCell;
import com.calnolio.lisa.widgets.treetable.LNTreeTableControlModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableExpansionController;
import com.calnolio.lisa.widgets.treetable.LNTreeTableFormatModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelectionEvent;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelectionListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.beans.PropertyChangeSupport;
import java.util.Map;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.tree.TreePath;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The tree of an explorer section: a tree table over the section's {@link ExplorerViewModel}, with an optional row of
 * fields above it. The node focused in the tree is the current explorer node; its changes are told to property
 * listeners under {@link #SELECTED_NODE}. In place of the tree an error text can be shown, e.g. while a choice the tree
 * depends on is missing.
 */
public class Explorer extends LNPanel {

	/** The property told when the current explorer node changes. */
	public static final String SELECTED_NODE = "selectedNode";
	/** The key under which the root visibility is stored in the section's settings. */
	public static final String EXPLORER_ROOT_VISIBLE = "explorerRootVisible";

	/** Makes the header printed above the tree. */
	public interface HeaderCreator {

		@NotNull
		HeaderFooter createHeader();
	}

	/** Gives the menu of expansion actions for a tree table. */
	public interface ExpansionMenuController {

		@NotNull
		UserActionList getUserActionList(UIContext context, @NotNull LNTreeTable treeTable);
	}

	/** Turns the node selected in the tree into the node the section shows in its detail panel. */
	public interface CurrentExplorerNodeDelegator {

		@Nullable
		Object getCurrentExplorerNode(@Nullable Object selectedNode);
	}

	private final LNTreeTable treeTable = new LNTreeTable();
	private final JLabel errorLabel = new JLabel();
	private final PropertyChangeSupport propertySupport = new PropertyChangeSupport(this);
	private final PropertyChangeFacade propertyFacade = new PropertyChangeFacade(propertySupport);
	private ExplorerViewModel viewModel;
	private NavigationController navigationController;
	private AbstractExplorerHeaderPanel headerPanel;
	private HeaderCreator headerFooterCreator;
	private CurrentExplorerNodeDelegator currentExplorerNodeDelegator;
	private Data<?> errorText;
	private boolean errorTextEnabled = true;
	private boolean rootVisiblePersistent;
	private boolean selected;
	private Object currentExplorerNode;
	private Timer refreshTimer;

	public Explorer() {
		super(new BorderLayout());
		setOpaque(false);
		errorLabel.setHorizontalAlignment(SwingConstants.CENTER);
		errorLabel.setVerticalAlignment(SwingConstants.TOP);
		errorLabel.setForeground(new Color(0xB0, 0x20, 0x20));
		errorLabel.setBorder(BorderFactory.createEmptyBorder(12, 6, 6, 6));
		// the popup controllers of the explorers offer copying the nodes themselves
		treeTable.setAddCPMenuItems(false);
		treeTable.getSelectionModel().addSelectionListener(new LNTreeTableSelectionListener() {
			@Override
			public void selectionWillChange(LNTreeTableSelectionEvent event) throws SelectionVetoException {
				// another node shown ends the detail panel's editing first, as the user says (Abbrechen keeps the node)
				if (treeTable.getUIContext() instanceof DetailPanelContext && !Objects.equals(currentExplorerNode, explorerNode(event.getNewSelection()))) {
					try {
						((DetailPanelContext<?>) treeTable.getUIContext()).getDetailPanel().stopEditing();
					} catch (KeepsEditingException e) {
						throw new SelectionVetoException();
					}
				}
			}

			@Override
			public void selectionChanged(LNTreeTableSelectionEvent event) {
				updateCurrentExplorerNode();
			}
		});
		add(treeTable, BorderLayout.CENTER);
	}

	// ------------------------------------------------------------------ models

	@NotNull
	public LNTreeTable getTreeTable() {
		return treeTable;
	}

	public void setUIContext(@Nullable UIContext uiContext) {
		treeTable.setUIContext(uiContext);
	}

	/** Shows another model; while the section is selected the old one is deselected and the new one selected. */
	public void setViewModel(@Nullable ExplorerViewModel viewModel) {
		if (this.viewModel != null && selected) {
			stopRefreshing();
			this.viewModel.sectionDeselected();
		}
		this.viewModel = viewModel;
		treeTable.setModel(viewModel);
		if (viewModel != null && selected) {
			viewModel.sectionSelected();
			startRefreshing();
		}
		updateCurrentExplorerNode();
	}

	@Nullable
	public ExplorerViewModel getViewModel() {
		return viewModel;
	}

	/** Shows the tree below the node (e.g. the model root again after a filter). */
	public void setRoot(@Nullable Object root) {
		if (viewModel != null && root != null) {
			viewModel.setRoot(root);
		}
	}

	/** The root of the model shown. */
	@Nullable
	public Object getModelRoot() {
		return viewModel == null ? null : viewModel.getRoot();
	}

	public void setFormatModel(@Nullable LNTreeTableFormatModel formatModel) {
		treeTable.setFormatModel(formatModel);
	}

	/** The model of the tree's popup menu and clicks; it is handed the tree's expansion and selection, which it keeps. */
	public void setControlModel(@Nullable LNTreeTableControlModel controlModel) {
		treeTable.setControlModel(controlModel);
		if (controlModel instanceof AbstractLNTreeTableViewModel) {
			((AbstractLNTreeTableViewModel) controlModel).setExpandedNodesController(new LNExpandedNodesController(treeTable));
		} else if (controlModel instanceof ExplorerVisibilityViewModel) {
			((ExplorerVisibilityViewModel) controlModel).setExpandedNodesController(new LNExpandedNodesController(treeTable));
		}
	}

	public void setNavigationController(@Nullable NavigationController navigationController) {
		this.navigationController = navigationController;
	}

	@Nullable
	public NavigationController getNavigationController() {
		return navigationController;
	}

	public void setHeaderFooterCreator(@Nullable HeaderCreator headerFooterCreator) {
		this.headerFooterCreator = headerFooterCreator;
	}

	@Nullable
	public HeaderCreator getHeaderFooterCreator() {
		return headerFooterCreator;
	}

	public void setCurrentExplorerNodeDelegator(@Nullable CurrentExplorerNodeDelegator delegator) {
		this.currentExplorerNodeDelegator = delegator;
		updateCurrentExplorerNode();
	}

	/** Places the row of fields above the tree; null removes it. */
	public void setExplorerHeaderPanel(@Nullable AbstractExplorerHeaderPanel panel) {
		if (headerPanel != null) {
			if (selected) {
				headerPanel.deactivate();
			}
			remove(headerPanel);
		}
		headerPanel = panel;
		if (panel != null) {
			add(panel, BorderLayout.NORTH);
			if (selected) {
				panel.activate();
			}
		}
		revalidate();
		repaint();
	}

	@Nullable
	public AbstractExplorerHeaderPanel getExplorerHeaderPanel() {
		return headerPanel;
	}

	// ------------------------------------------------------------------ look

	public void setRootVisible(boolean rootVisible) {
		treeTable.setRootVisible(rootVisible);
	}

	public boolean isRootVisible() {
		return treeTable.isRootVisible();
	}

	/** Whether the root visibility is stored with the section's settings. */
	public void setRootVisiblePersistent(boolean rootVisiblePersistent) {
		this.rootVisiblePersistent = rootVisiblePersistent;
	}

	public boolean isRootVisiblePersistent() {
		return rootVisiblePersistent;
	}

	/** Expands the tree down to the given number of levels below the root. */
	public void showLevels(int levels) {
		treeTable.expandPathes(new LNTreeTableExpansionController.ShowLevels(levels));
	}

	public void expandPathes(@NotNull LNTreeTableExpansionController controller) {
		treeTable.expandPathes(controller);
	}

	/** @see com.calnolio.lisa.widgets.treetable.LNTreeTableSelectionModel#setSelectionPolicy(int) */
	public void setSelectionPolicy(int selectionPolicy) {
		treeTable.getSelectionModel().setSelectionPolicy(selectionPolicy);
	}

	/** Whether copy, cut and paste are offered in the tree's popup menu. */
	public void setAddCopyCutPasteToPopupMenu(boolean add) {
		treeTable.setAddCPMenuItems(add);
	}

	/** The text shown in place of the tree (until disabled again); null shows the tree. */
	public void setErrorText(@Nullable Data<?> errorText) {
		this.errorText = errorText;
		this.errorTextEnabled = true;
		updateErrorText();
	}

	public void setErrorTextEnabled(boolean enabled) {
		this.errorTextEnabled = enabled;
		updateErrorText();
	}

	private void updateErrorText() {
		boolean showError = errorTextEnabled && errorText != null && !errorText.isNIL();
		boolean showingError = errorLabel.getParent() == this;
		if (showError) {
			errorLabel.setText(DisplayDataFormatContextManager.toDisplayString(errorText));
		}
		if (showError != showingError) {
			remove(showError ? treeTable : errorLabel);
			add(showError ? errorLabel : treeTable, BorderLayout.CENTER);
			revalidate();
			repaint();
		}
	}

	@Override
	public void requestFocus() {
		treeTable.requestFocus();
	}

	// ------------------------------------------------------------------ current node

	/** The node the section shows: the one focused in the tree, as the delegator turns it. */
	@Nullable
	public Object getCurrentExplorerNode() {
		return currentExplorerNode;
	}

	/** Focuses the node at the end of the path, in the given column. */
	public void setCurrentExplorerNode(@Nullable TreePath path, int column) {
		treeTable.getSelectionModel().setSelection(path == null ? LNTreeTableSelection.EMPTY : new LNTreeTableSelection(path, column), true,
				true);
	}

	@NotNull
	public TreePath getTreePath(Object node) {
		return treeTable.getTreePath(node);
	}

	private void updateCurrentExplorerNode() {
		Object node = explorerNode(treeTable.getSelectionModel().getSelection());
		Object old = currentExplorerNode;
		currentExplorerNode = node;
		if (!Objects.equals(old, node)) {
			propertySupport.firePropertyChange(SELECTED_NODE, old, node);
		}
	}

	/** The node the section shows for the selection: the focused one, as the delegator turns it. */
	@Nullable
	private Object explorerNode(@NotNull LNTreeTableSelection selection) {
		LNTreeTableCell focused = selection.getFocusedCell();
		Object node = focused == null ? null : focused.getNode();
		return currentExplorerNodeDelegator == null ? node : currentExplorerNodeDelegator.getCurrentExplorerNode(node);
	}

	@NotNull
	public PropertyChangeFacade getPropertyChangeFacade() {
		return propertyFacade;
	}

	// ------------------------------------------------------------------ section life

	/** The section was selected: the model, the header fields and (for dynamic models) the refresh timer start. */
	public void sectionSelected() {
		if (selected) {
			return;
		}
		selected = true;
		if (viewModel != null) {
			viewModel.sectionSelected();
		}
		if (headerPanel != null) {
			headerPanel.activate();
		}
		startRefreshing();
	}

	public void sectionDeselected() {
		if (!selected) {
			return;
		}
		selected = false;
		stopRefreshing();
		if (headerPanel != null) {
			headerPanel.deactivate();
		}
		if (viewModel != null) {
			viewModel.sectionDeselected();
		}
	}

	public boolean isSectionSelected() {
		return selected;
	}

	private void startRefreshing() {
		stopRefreshing();
		if (viewModel instanceof DynamicExplorerViewModel) {
			int delay = (int) Math.max(100, Math.min(Integer.MAX_VALUE, ((DynamicExplorerViewModel) viewModel).getDelayTime()));
			refreshTimer = new Timer(delay, e -> {
				if (viewModel != null) {
					viewModel.refresh();
				}
			});
			refreshTimer.start();
		}
	}

	private void stopRefreshing() {
		if (refreshTimer != null) {
			refreshTimer.stop();
			refreshTimer = null;
		}
	}

	// ------------------------------------------------------------------ settings

	/** Stores the root visibility (when persistent) and what the model keeps. */
	@SuppressWarnings("unchecked")
	public void storeViewConfigurationProperties(@NotNull Map properties) {
		if (rootVisiblePersistent) {
			properties.put(EXPLORER_ROOT_VISIBLE, treeTable.isRootVisible());
		}
		if (viewModel != null) {
			viewModel.storeViewConfigurationProperties(properties);
		}
	}

	/** Takes over what {@link #storeViewConfigurationProperties(Map)} stored. */
	public void loadViewConfigurationProperties(@NotNull Map properties) {
		Object rootVisible = properties.get(EXPLORER_ROOT_VISIBLE);
		if (rootVisiblePersistent && rootVisible instanceof Boolean) {
			treeTable.setRootVisible((Boolean) rootVisible);
		}
		if (viewModel != null) {
			viewModel.loadViewConfigurationProperties(properties);
		}
	}
}
