package com.calnolio.lisa.widgets.combobox;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicComboPopup;

import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.table.LNCellEditor;
import com.calnolio.ui_scaling.dto.UIScaleContext;

/**
 * Base of the fields the user chooses a value in from a popup list. The popup's size comes from a
 * size controller, which also learns the size the user leaves it at.
 */
public abstract class SelectionField<T> extends LNComboBox<T> implements Usable, LNCellEditor,
		com.calnolio.lisa.widgets.util.LocalizedTooltipJComponent, com.calnolio.lisa.widgets.util.ResizableComponent {

	/** The size of a selection field's popup. */
	public static final class PopupSize {

		private final int width;
		private final int height;
		private final int minimumWidth;
		private final int minimumHeight;

		public PopupSize(int width, int height, int minimumWidth, int minimumHeight) {
			this.width = width;
			this.height = height;
			this.minimumWidth = minimumWidth;
			this.minimumHeight = minimumHeight;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		public int getMinimumWidth() {
			return minimumWidth;
		}

		public int getMinimumHeight() {
			return minimumHeight;
		}

		/** The size at the scale, never below the minimum. */
		public Dimension toDimension(UIScaleContext context) {
			return new Dimension(context.scaleValue(Math.max(width, minimumWidth)), context.scaleValue(Math.max(height, minimumHeight)));
		}
	}

	/** Gives the size of the popup and keeps the size the user chose. */
	public interface PopupSizeController {
		PopupSize getPopupSize(UIScaleContext context);

		void setPopupSize(PopupSize size, UIScaleContext context);
	}

	private PopupSizeController popupSizeController = new DefaultPopupSizeController();
	protected UIScaleContext uiScaleContext = new UIScaleContext(1.0);
	private JComponent popupBottomComponent;
	private boolean nullAllowed;
	private boolean usable = true;
	private boolean activated;

	protected SelectionField() {
		init();
	}

	protected SelectionField(javax.swing.ComboBoxModel<T> model) {
		setModel(model);
		init();
	}

	private void init() {
		addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				sizePopup(this);
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});
	}

	/** Sizes the popup; told again by the popup itself, once BasicComboPopup has held its list to the field's width. */
	private void sizePopup(PopupMenuListener sizer) {
		Object child = getUI().getAccessibleChild(this, 0);
		if (child instanceof BasicComboPopup) {
			BasicComboPopup popup = (BasicComboPopup) child;
			Dimension size = popupSizeController.getPopupSize(uiScaleContext).toDimension(uiScaleContext);
			size.width = Math.max(size.width, getWidth());
			JList<?> list = popup.getList();
			popup.setPreferredSize(size);
			// the list fills the popup
			popup.getComponent(0).setMaximumSize(null);
			popup.invalidate();
			if (!java.util.Arrays.asList(popup.getPopupMenuListeners()).contains(sizer)) {
				popup.addPopupMenuListener(sizer);
			}
			list.setVisibleRowCount(Math.max(1, size.height / Math.max(1, list.getFixedCellHeight() > 0 ? list.getFixedCellHeight() : 18)));
			if (popupBottomComponent != null && popupBottomComponent.getParent() != popup) {
				popup.add(popupBottomComponent);
			}
		}
	}

	public void setPopupSizeController(PopupSizeController controller) {
		this.popupSizeController = controller == null ? new DefaultPopupSizeController() : controller;
	}

	public PopupSizeController getPopupSizeController() {
		return popupSizeController;
	}

	public UIScaleContext getUIScaleContext() {
		return uiScaleContext;
	}

	public void setUIScaleContext(UIScaleContext uiScaleContext) {
		this.uiScaleContext = uiScaleContext;
	}

	/** Takes over a new scale (e.g. after the screen changed); the popup is sized by it. */
	public void uiScaleContextChanged(UIScaleContext uiScaleContext) {
		setUIScaleContext(uiScaleContext);
	}

	/** A component shown below the choices in the popup (e.g. a "new ..." link). */
	public void setPopupBottomComponent(JComponent component) {
		this.popupBottomComponent = component;
	}

	/** Whether the field may be left empty. */
	public void setNullAllowed(boolean nullAllowed) {
		this.nullAllowed = nullAllowed;
	}

	public boolean isNullAllowed() {
		return nullAllowed;
	}

	/** Starts following the models the field shows. */
	public void activate() {
		activated = true;
	}

	/** Stops following the models. */
	public void deactivate() {
		activated = false;
	}

	public boolean isActivated() {
		return activated;
	}

	@Override
	public void setUsable(boolean usable) {
		this.usable = usable;
		setEnabled(usable);
	}

	@Override
	public boolean isUsable() {
		return usable;
	}

	/** Whether the field edits a table cell and a choice ends that edit. */
	private boolean cellEditing;
	private boolean cellEditListening;
	private boolean chosenInPopup;
	private boolean keySelecting;
	private final StringBuilder typed = new StringBuilder();

	/** As a cell editor: shows the cell's value, the field following its models; choosing a value ends the edit. */
	@Override
	public JComponent getEditorComponent(Object initialContent) {
		if (!isActivated()) {
			activate();
		}
		if (!cellEditListening) {
			cellEditListening = true;
			addActionListener(e -> {
				if (cellEditing && isPopupVisible()) {
					chosenInPopup = true;
				} else if (cellEditing && !keySelecting) {
					cellEditing = false;
					commitEditing();
				}
			});
			// a choice made in the popup ends the edit once the popup has closed
			addPopupMenuListener(new PopupMenuListener() {
				@Override
				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
					chosenInPopup = false;
				}

				@Override
				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
					if (cellEditing && chosenInPopup) {
						chosenInPopup = false;
						cellEditing = false;
						javax.swing.SwingUtilities.invokeLater(SelectionField.this::commitEditing);
					}
				}

				@Override
				public void popupMenuCanceled(PopupMenuEvent e) {
					chosenInPopup = false;
				}
			});
		}
		cellEditing = false;
		typed.setLength(0);
		setCellEditorValue(initialContent);
		cellEditing = true;
		return this;
	}

	/**
	 * In a cell the table keeps the focus and hands typed characters to the editor: the characters typed since the
	 * edit began choose the first item whose text starts with them; the edit ends as the cell's does (e.g. Enter).
	 */
	@Override
	protected boolean processKeyBinding(javax.swing.KeyStroke keyStroke, java.awt.event.KeyEvent event, int condition, boolean pressed) {
		if (super.processKeyBinding(keyStroke, event, condition, pressed)) {
			return true;
		}
		if (!cellEditing || event.getID() != java.awt.event.KeyEvent.KEY_TYPED
				|| isStartEditingOnKeyInput(event.getKeyChar()) != EditOnKeyInput.START_EDITING_WITH_SAME_CHAR) {
			return false;
		}
		String prefix = typed.append(event.getKeyChar()).toString().toLowerCase(java.util.Locale.ROOT);
		for (int i = 0; i < getModel().getSize(); i++) {
			Object item = getModel().getElementAt(i);
			if (item != null && item.toString().toLowerCase(java.util.Locale.ROOT).startsWith(prefix) && isSelectable(item)) {
				keySelecting = true;
				try {
					setSelectedItem(item);
				} finally {
					keySelecting = false;
				}
				break;
			}
		}
		return true;
	}

	/** Whether the item may be chosen; typing passes over those that may not. */
	protected boolean isSelectable(Object item) {
		return true;
	}

	/** The model, when it is an {@link LNComboBoxModel}. */
	@org.jetbrains.annotations.NotNull
	@SuppressWarnings("unchecked")
	public LNComboBoxModel<T> getLNComboBoxModel() {
		if (!(getModel() instanceof LNComboBoxModel)) {
			throw new IllegalStateException("the field's model is no LNComboBoxModel: " + getModel().getClass().getName());
		}
		return (LNComboBoxModel<T>) getModel();
	}

	/** As a cell editor: the chosen value. */
	@Override
	public Object getCellEditorValue() {
		return getSelectedItem();
	}

	/** Shows the cell content in the field when an edit starts (subclasses may map the content first). */
	protected void setCellEditorValue(Object cellContent) {
		setSelectedItem(toItem(cellContent));
	}

	/** The item of this field that shows the given cell content. */
	protected Object toItem(Object cellContent) {
		return cellContent;
	}

	@Override
	public void setComponentWidthController(ComponentWidthController controller, ResizePosition position) {
		com.calnolio.lisa.widgets.util.ResizableComponent.install(this, controller, position);
	}

	/** The field itself. */
	@Override
	public JComponent getJComponent() {
		return this;
	}

	/** The popup menu of the field, if the look and feel has one. */
	protected JPopupMenu getPopupMenu() {
		Object child = getUI().getAccessibleChild(this, 0);
		return child instanceof JPopupMenu ? (JPopupMenu) child : null;
	}

	/** The tooltip, shown in the display language; null or NIL for none. */
	public void setToolTipText(@org.jetbrains.annotations.Nullable ln.base_data.Data<?> text) {
		setToolTipText(text == null || text.isNIL() ? null : ln.base_data.locale.DisplayDataFormatContextManager.toDisplayString(text));
	}
}
