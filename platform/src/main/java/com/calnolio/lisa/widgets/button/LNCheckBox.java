package com.calnolio.lisa.widgets.button;

import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.table.LNCellEditor;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A check box with a data value as text.
 */
public class LNCheckBox extends JCheckBox implements Usable, LNCellEditor {

	public LNCheckBox() {
	}

	public LNCheckBox(@Nullable Data<?> text) {
		super(DisplayDataFormatContextManager.toDisplayString(text));
	}

	/** A check box with the text, checked or not at first. */
	public LNCheckBox(@Nullable Data<?> text, boolean selected) {
		this(text);
		setSelected(selected);
	}

	/** Shows the text in the user's language. */
	public void setText(@Nullable Data<?> text) {
		setText(DisplayDataFormatContextManager.toDisplayString(text));
	}

	/** A renderer that draws Boolean cell values as check boxes like this one. */
	@NotNull
	public com.calnolio.lisa.widgets.table.LNCellRenderer getCellRenderer() {
		JCheckBox renderer = new JCheckBox();
		renderer.setHorizontalAlignment(SwingConstants.CENTER);
		renderer.setBorderPainted(false);
		return (JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) -> {
			renderer.setSelected(Boolean.TRUE.equals(value));
			renderer.setEnabled(table.isEnabled() && isEnabled());
			renderer.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
			renderer.setOpaque(isSelected);
			return renderer;
		};
	}

	/** Makes this check box at least as high as the other component, so both line up in a row. */
	public void setMinimumHeightLike(@NotNull Component other) {
		int height = other.getPreferredSize().height;
		Dimension preferred = getPreferredSize();
		setMinimumSize(new Dimension(getMinimumSize().width, height));
		setPreferredSize(new Dimension(preferred.width, Math.max(preferred.height, height)));
		revalidate();
	}

	@Override
	public void setUsable(boolean usable) {
		setEnabled(usable);
	}

	@Override
	public boolean isUsable() {
		return isEnabled();
	}

	/** Whether the box edits a table cell and a click ends that edit. */
	private boolean cellEditing;
	private boolean cellEditListening;

	/** The font of the box's text as a lisa font. */
	@NotNull
	public com.calnolio.lisa.util.LNFont getLNFont() {
		java.awt.Font font = getFont();
		return font instanceof com.calnolio.lisa.util.LNFont ? (com.calnolio.lisa.util.LNFont) font
				: new com.calnolio.lisa.util.LNFont(font.getName(), font.getStyle(), font.getSize());
	}

	/** As a cell editor: checked for a cell holding Boolean.TRUE; a click on the box ends the edit. */
	@Override
	public javax.swing.JComponent getEditorComponent(Object initialContent) {
		if (!cellEditListening) {
			cellEditListening = true;
			addActionListener(e -> {
				if (cellEditing) {
					cellEditing = false;
					commitEditing();
				}
			});
		}
		setSelected(Boolean.TRUE.equals(initialContent));
		cellEditing = true;
		return this;
	}

	/** As a cell editor: whether the box is checked. */
	@Override
	public Object getCellEditorValue() {
		return isSelected();
	}

	/** A click on a check box cell starts its edit at once, so the click reaches the box and ticks it. */
	@Override
	public boolean isStartCellEditingOnCellSelecting(@Nullable Object cellValue) {
		return true;
	}

	/** Only the space key starts an edit of a check box cell; it is not typed into the box. */
	@Override
	public EditOnKeyInput isStartEditingOnKeyInput(char keyInput) {
		return keyInput == ' ' ? EditOnKeyInput.START_EDITING_WITH_UNDEFINED_CHAR : EditOnKeyInput.NO_EDITING;
	}

	private final java.beans.PropertyChangeSupport selectionSupport = new java.beans.PropertyChangeSupport(this);
	private final com.calnolio.lisa.beans.PropertyChangeFacade selectionFacade = new com.calnolio.lisa.beans.PropertyChangeFacade(selectionSupport);
	private boolean selectionListening;

	/** Tells its listeners of each change of the selected state (property "property/selected"). */
	public com.calnolio.lisa.beans.PropertyChangeFacade getPropertyChangeFacade() {
		if (!selectionListening) {
			selectionListening = true;
			addItemListener(e -> {
				boolean selected = e.getStateChange() == java.awt.event.ItemEvent.SELECTED;
				selectionSupport.firePropertyChange("property/selected", !selected, selected);
			});
		}
		return selectionFacade;
	}
}
