package com.calnolio.lisa.widgets.combobox;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JOptionPane;

import com.calnolio.lisa.applicationframe.UIContainer;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.selection.SelectionModel;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.tabbedpane.PopupManager;
import com.calnolio.lisa.widgets.treetable.LNTreeTableCell;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.lisa.widgets.treetable.LNTreeTableControlModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;

import ln.base_data.Data;
import ln.base_data.IconService;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;

/**
 * A selection field that chooses a node of one of several trees. The popup lists the nodes of the
 * current tree, indented by their depth; a choice the validator rejects is refused with its
 * message.
 */
public class TreeSelectionField extends SelectionField<TreeSelectionFieldTreePath> {

	/** Which trees (by model ID) are shown as tabs of the popup. Stored as a map. */
	public static class TabPopupProperties extends VisibilityProperties {
		public TabPopupProperties() {
		}

		public TabPopupProperties(Map<String, Object> stored) {
			super(stored);
		}

		public TabPopupProperties(TabPopupProperties other) {
			super(other == null ? null : other.getPropertiesMapToStore());
		}
	}

	/** Whether the root of each tree (by model ID) is shown. Stored as a map. */
	public static class RootNodeVisibilityProperties extends VisibilityProperties {
		public RootNodeVisibilityProperties() {
		}

		public RootNodeVisibilityProperties(Map<String, Object> stored) {
			super(stored);
		}

		public RootNodeVisibilityProperties(RootNodeVisibilityProperties other) {
			super(other == null ? null : other.getPropertiesMapToStore());
		}
	}

	/** Visibility flags by ID; an ID without a flag counts as visible. */
	abstract static class VisibilityProperties {
		private final Map<String, Object> flags = new HashMap<>();

		VisibilityProperties() {
		}

		VisibilityProperties(Map<String, Object> stored) {
			if (stored != null) {
				flags.putAll(stored);
			}
		}

		/** Whether a flag is stored for the ID. */
		public boolean contains(String id) {
			return flags.containsKey(id);
		}

		public boolean isVisible(String id) {
			return !Boolean.FALSE.equals(flags.get(id));
		}

		public void setVisible(String id, boolean visible) {
			flags.put(id, visible);
		}

		/** A copy of the flags, in the form they are stored in. */
		public Map<String, Object> getPropertiesMapToStore() {
			return new HashMap<>(flags);
		}
	}

	/** Decides which trees of a field are offered, e.g. from the user's settings. */
	public interface PopupTabVisibilityController {
		void activate();

		void deactivate();

		/** Whether at least one tree must stay visible. */
		boolean isShowAtLeastOneTab();

		boolean isModelVisible(String modelID);

		void setModelVisible(String modelID, boolean visible);

		boolean isModelVisibilityEditable(String modelID);

		void addPropertyChangeListener(PropertyChangeListener listener);

		void removePropertyChangeListener(PropertyChangeListener listener);

		/** The text shown when no tree is visible. */
		UIText getNoDetailsText();
	}

	/** Decides whether the root of a tree is shown and whether the user may switch it. */
	public interface ShowRootButtonController {
		void activate();

		void deactivate();

		boolean isRootVisible(String modelID);

		void setRootVisible(String modelID, boolean visible);

		boolean isRootNodeVisibilityEditable(String modelID);

		boolean isButtonVisible();

		void addPropertyChangeListener(PropertyChangeListener listener);

		void removePropertyChangeListener(PropertyChangeListener listener);
	}

	private DefaultTreeSelectionFieldModel treeSelectionFieldModel;
	private boolean expandAllOnPopupShow;
	private final DefaultTreeSelectionFieldModel.SelectionListener selectionListener = (oldPath, newPath) -> repaint();

	private AdditionalSelectionHandler additionalSelectionHandler;
	private PopupTabVisibilityController popupTabVisibilityController;
	private ShowRootButtonController showRootButtonController;
	private javax.swing.JComponent popupTopComponent;
	private boolean fillingTabs;

	public TreeSelectionField() {
		this(new DefaultTreeSelectionFieldModel());
	}

	public TreeSelectionField(DefaultTreeSelectionFieldModel model) {
		setRenderer(new PathRenderer());
		setTreeSelectionFieldModel(model);
		offerTreePopupMenus();
		offerTreeTabs();
	}

	/** Where the field has several trees, the popup shows one tab a tree below the list; choosing a tab lists its tree. */
	private void offerTreeTabs() {
		javax.swing.JTabbedPane tabs = new javax.swing.JTabbedPane(javax.swing.JTabbedPane.BOTTOM, javax.swing.JTabbedPane.SCROLL_TAB_LAYOUT) {
			// the tabs show no content and keep one row: the list, not they, takes the popup's height beyond their strip
			@Override
			public java.awt.Dimension getMaximumSize() {
				return new java.awt.Dimension(Short.MAX_VALUE, getPreferredSize().height);
			}
		};
		tabs.addChangeListener(e -> {
			if (!fillingTabs && tabs.getSelectedIndex() >= 0 && tabs.getSelectedIndex() != treeSelectionFieldModel.getModelIndex()) {
				treeSelectionFieldModel.setModelIndex(tabs.getSelectedIndex());
			}
		});
		addPopupMenuListener(new javax.swing.event.PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent e) {
				fillingTabs = true;
				tabs.removeAll();
				for (DefaultTreeSelectionFieldModel.Entry entry : treeSelectionFieldModel.getEntries()) {
					String title = DisplayDataFormatContextManager.toDisplayString(entry.getTitle());
					tabs.addTab(title, IconService.get().createIcon(entry.getSymbol()), null, title);
				}
				fillingTabs = false;
				if (tabs.getTabCount() > 1 && getPopupMenu() != null) {
					tabs.setSelectedIndex(treeSelectionFieldModel.getModelIndex());
					getPopupMenu().add(tabs);
				} else if (tabs.getParent() != null) {
					tabs.getParent().remove(tabs);
				}
			}

			@Override
			public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent e) {
			}

			@Override
			public void popupMenuCanceled(javax.swing.event.PopupMenuEvent e) {
			}
		});
	}

	/**
	 * A right click on a node of the popup offers, in place of choosing the node, the popup menu its tree's control
	 * model gives for it, as the tree table does (e.g. what may be created below it); other clicks choose as before.
	 */
	private void offerTreePopupMenus() {
		if (!(getPopupMenu() instanceof javax.swing.plaf.basic.ComboPopup)) {
			return;
		}
		JList<?> list = ((javax.swing.plaf.basic.ComboPopup) getPopupMenu()).getList();
		MouseListener choosing = null;
		for (MouseListener listener : list.getMouseListeners()) {
			list.removeMouseListener(listener);
			choosing = java.awt.AWTEventMulticaster.add(choosing, listener);
		}
		MouseListener others = choosing;
		list.addMouseListener(new MouseListener() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (!showTreePopupMenu(list, e)) {
					others.mouseClicked(e);
				}
			}

			@Override
			public void mousePressed(MouseEvent e) {
				if (!showTreePopupMenu(list, e)) {
					others.mousePressed(e);
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (!showTreePopupMenu(list, e)) {
					others.mouseReleased(e);
				}
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				others.mouseEntered(e);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				others.mouseExited(e);
			}
		});
	}

	/** Whether the event is the right click's: its popup trigger closes the field's popup for the node's menu, if any. */
	private boolean showTreePopupMenu(JList<?> list, MouseEvent e) {
		if (!javax.swing.SwingUtilities.isRightMouseButton(e)) {
			return false;
		}
		int index = list.locationToIndex(e.getPoint());
		if (!e.isPopupTrigger() || index < 0) {
			return true;
		}
		TreeSelectionFieldTreePath path = (TreeSelectionFieldTreePath) list.getModel().getElementAt(index);
		LNTreeTableControlModel controlModel = treeSelectionFieldModel.getEntries().get(path.getModelIndex()).getControlModel();
		UIContainer container = (UIContainer) javax.swing.SwingUtilities.getAncestorOfClass(UIContainer.class, this);
		LNTreeTableCell cell = new LNTreeTableCell(path.getTreePath(), 0);
		UserActionList actions = controlModel == null ? new UserActionList() : controlModel.getUserActionList(
				new LNTreeTableContext(null, new LNTreeTableSelection(cell), cell, container == null ? null : container.getUIContext()));
		if (!actions.isEmpty()) {
			java.awt.Point point = javax.swing.SwingUtilities.convertPoint(list, e.getPoint(), this);
			setPopupVisible(false);
			PopupManager.showPopup(actions, this, point.x, point.y, false);
		}
		return true;
	}

	public DefaultTreeSelectionFieldModel getTreeSelectionFieldModel() {
		return treeSelectionFieldModel;
	}

	/** The model behind the field (the same as {@link #getTreeSelectionFieldModel()}). */
	public DefaultTreeSelectionFieldModel getOriginalModel() {
		return treeSelectionFieldModel;
	}

	/** The model behind the field, not the one that checks the choices on their way to it. */
	@Override
	public LNComboBoxModel<TreeSelectionFieldTreePath> getLNComboBoxModel() {
		return treeSelectionFieldModel;
	}

	/** Shows another model; an active field stays active with it. */
	public void setTreeSelectionFieldModel(DefaultTreeSelectionFieldModel model) {
		boolean wasActive = isActivated();
		if (treeSelectionFieldModel != null) {
			if (wasActive) {
				treeSelectionFieldModel.deactivate();
			}
			treeSelectionFieldModel.removeSelectionListener(selectionListener);
			if (getModel() instanceof CheckingModel) {
				((CheckingModel) getModel()).release();
			}
		}
		treeSelectionFieldModel = model;
		model.addSelectionListener(selectionListener);
		setModel(new CheckingModel(model));
		if (wasActive) {
			model.activate();
		}
	}

	/** The chosen path is kept in the selection model. */
	public void initSelectionField(SelectionModel selectionModel) {
		treeSelectionFieldModel.setTreePathSelectionDelegate(selectionModel);
	}

	/** The chosen node is kept in the panel model under the key. */
	public void setModelAndKey(PanelModel model, String key) {
		treeSelectionFieldModel.setObjectSelectionDelegate(model, key);
	}

	/**
	 * The handler told when the user chooses several nodes at once; the popup of this field offers
	 * single choices, so it keeps the handler for fields that offer more.
	 */
	public void setAdditionalSelectionHandler(@org.jetbrains.annotations.Nullable AdditionalSelectionHandler handler) {
		this.additionalSelectionHandler = handler;
	}

	@org.jetbrains.annotations.Nullable
	public AdditionalSelectionHandler getAdditionalSelectionHandler() {
		return additionalSelectionHandler;
	}

	/** Sizes the field for the given text. */
	public void setPrototypeDisplayValue(@org.jetbrains.annotations.Nullable String text) {
		setPrototypeDisplayValue(text == null ? null : new TreeSelectionFieldTreePath(Integer.MAX_VALUE, new javax.swing.tree.TreePath(text)));
	}

	/** The tooltip shown when a search finds no valid node. */
	@org.jetbrains.annotations.NotNull
	public UIText getSearchIsInvalidTooltip(String searchValue) {
		return UIText.textDE("Kein gültiger Eintrag für \"%1\" gefunden.")
				.param("%1", ln.base_data.text.Text.valueOf(searchValue == null ? "" : searchValue))
				.build();
	}

	/** Registers the controller deciding which trees the popup shows; it is activated with the field. */
	public void putPopupTabVisibilityController(@org.jetbrains.annotations.Nullable PopupTabVisibilityController controller) {
		this.popupTabVisibilityController = controller;
	}

	/** Hands the registered tab controller its first state; activates it when the field is active. */
	public void initPopupTabVisibilityController(@org.jetbrains.annotations.Nullable PopupTabVisibilityController controller) {
		if (popupTabVisibilityController != null && isActivated()) {
			popupTabVisibilityController.deactivate();
		}
		this.popupTabVisibilityController = controller;
		if (controller != null && isActivated()) {
			controller.activate();
		}
	}

	@org.jetbrains.annotations.Nullable
	public PopupTabVisibilityController getPopupTabVisibilityController() {
		return popupTabVisibilityController;
	}

	/** The controller deciding whether the roots of the trees are shown; it is activated with the field. */
	public void setShowRootButtonController(@org.jetbrains.annotations.Nullable ShowRootButtonController controller) {
		if (showRootButtonController != null && isActivated()) {
			showRootButtonController.deactivate();
		}
		this.showRootButtonController = controller;
		if (controller != null && isActivated()) {
			controller.activate();
		}
	}

	@org.jetbrains.annotations.Nullable
	public ShowRootButtonController getShowRootButtonController() {
		return showRootButtonController;
	}

	/** A component shown above the trees in the popup (e.g. extra buttons). */
	public void setPopupTopComponent(@org.jetbrains.annotations.Nullable javax.swing.JComponent component) {
		this.popupTopComponent = component;
	}

	@org.jetbrains.annotations.Nullable
	public javax.swing.JComponent getPopupTopComponent() {
		return popupTopComponent;
	}

	public void setSelectionValidator(TreeSelectionValidator validator) {
		treeSelectionFieldModel.setSelectionValidator(validator);
	}

	/** The popup lists all nodes anyway; the flag is kept for callers that ask. */
	public void setExpandAllOnPopupShow(boolean expandAll) {
		this.expandAllOnPopupShow = expandAll;
	}

	public boolean isExpandAllOnPopupShow() {
		return expandAllOnPopupShow;
	}

	/** The empty path is no choice of the list: where the field may be left empty, it goes to the model. */
	@Override
	public void setSelectedItem(Object item) {
		if (isNullAllowed() && item instanceof TreeSelectionFieldTreePath && ((TreeSelectionFieldTreePath) item).isEmpty()) {
			getModel().setSelectedItem(item);
		} else {
			super.setSelectedItem(item);
		}
	}

	/** An edit of an empty cell starts empty, also where the field may not be left empty. */
	@Override
	protected void setCellEditorValue(Object cellContent) {
		if (cellContent == null) {
			treeSelectionFieldModel.setSelection(TreeSelectionFieldTreePath.EMPTY);
		} else {
			super.setCellEditorValue(cellContent);
		}
	}

	/** A cell holds the node; the field's items are paths to nodes. */
	@Override
	protected Object toItem(Object cellContent) {
		return cellContent == null ? TreeSelectionFieldTreePath.EMPTY : treeSelectionFieldModel.toTreePath(cellContent);
	}

	@Override
	protected boolean isSelectable(Object item) {
		try {
			treeSelectionFieldModel.checkSelection((TreeSelectionFieldTreePath) item);
			return true;
		} catch (SelectionException e) {
			return false;
		}
	}

	/** As a cell editor: the chosen node. */
	@Override
	public Object getCellEditorValue() {
		return getSelectedObject();
	}

	/** The chosen node; null when nothing is chosen. */
	public Object getSelectedObject() {
		return treeSelectionFieldModel.toObject(treeSelectionFieldModel.getSelection());
	}

	@Override
	public void activate() {
		if (!isActivated()) {
			super.activate();
			treeSelectionFieldModel.activate();
			if (popupTabVisibilityController != null) {
				popupTabVisibilityController.activate();
			}
			if (showRootButtonController != null) {
				showRootButtonController.activate();
			}
		}
	}

	@Override
	public void deactivate() {
		if (isActivated()) {
			super.deactivate();
			treeSelectionFieldModel.deactivate();
			if (popupTabVisibilityController != null) {
				popupTabVisibilityController.deactivate();
			}
			if (showRootButtonController != null) {
				showRootButtonController.deactivate();
			}
		}
	}

	/** Passes choices through the validator; a rejected choice is reported and not taken. */
	private final class CheckingModel extends javax.swing.AbstractListModel<TreeSelectionFieldTreePath>
			implements javax.swing.ComboBoxModel<TreeSelectionFieldTreePath> {

		private final DefaultTreeSelectionFieldModel model;
		private final javax.swing.event.ListDataListener forwarding;

		CheckingModel(DefaultTreeSelectionFieldModel model) {
			this.model = model;
			forwarding = new javax.swing.event.ListDataListener() {
				@Override
				public void intervalAdded(javax.swing.event.ListDataEvent e) {
					fireContentsChanged(CheckingModel.this, e.getIndex0(), e.getIndex1());
				}

				@Override
				public void intervalRemoved(javax.swing.event.ListDataEvent e) {
					fireContentsChanged(CheckingModel.this, e.getIndex0(), e.getIndex1());
				}

				@Override
				public void contentsChanged(javax.swing.event.ListDataEvent e) {
					fireContentsChanged(CheckingModel.this, e.getIndex0(), e.getIndex1());
				}
			};
			model.addListDataListener(forwarding);
		}

		/** Stops listening to the model behind. */
		void release() {
			model.removeListDataListener(forwarding);
		}

		@Override
		public int getSize() {
			return model.getSize();
		}

		@Override
		public TreeSelectionFieldTreePath getElementAt(int index) {
			return model.getElementAt(index);
		}

		@Override
		public void setSelectedItem(Object item) {
			TreeSelectionFieldTreePath path = item instanceof TreeSelectionFieldTreePath ? (TreeSelectionFieldTreePath) item
					: TreeSelectionFieldTreePath.EMPTY;
			if (path.isEmpty() && !isNullAllowed() && !model.getSelection().isEmpty()) {
				return;
			}
			try {
				model.checkSelection(path);
			} catch (SelectionException e) {
				JOptionPane.showMessageDialog(TreeSelectionField.this, e.getMessage(), null, JOptionPane.WARNING_MESSAGE);
				return;
			}
			model.setSelection(path);
		}

		@Override
		public Object getSelectedItem() {
			return model.getSelectedItem();
		}
	}

	/** Shows a path as its node, indented by depth, with the node's symbol. */
	private final class PathRenderer extends DefaultListCellRenderer {

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			TreeSelectionFieldTreePath path = (TreeSelectionFieldTreePath) value;
			Object node = path == null || path.isEmpty() ? null : path.getTreePath().getLastPathComponent();
			String text = node == null ? "" : node instanceof Data ? DisplayDataFormatContextManager.toDisplayString((Data<?>) node) : String.valueOf(node);
			super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
			// a name wider than the popup is read whole as the row's tooltip
			setToolTipText(text.isEmpty() ? null : text);
			javax.swing.ToolTipManager.sharedInstance().registerComponent(list);
			if (node != null && path.getModelIndex() >= 0 && path.getModelIndex() < treeSelectionFieldModel.getModelCount()) {
				com.calnolio.lisa.widgets.treetable.LNTreeTableFormatModel format = treeSelectionFieldModel.getEntries().get(path.getModelIndex()).getFormatModel();
				Symbol symbol = format == null ? Symbol.NIL : format.getSymbol(node);
				setIcon(IconService.get().createIcon(symbol));
			}
			int depth = index < 0 || path == null || path.isEmpty() ? 0 : path.getTreePath().getPathCount() - 1;
			setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 2 + depth * 12, 1, 2));
			return this;
		}
	}
}
