package com.calnolio.lisa.widgets.field;

import java.awt.Dimension;

import javax.swing.JFormattedTextField;
import javax.swing.JTable;
import javax.swing.SwingConstants;

import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.table.LNCellEditor;

/**
 * A right aligned text field for formatted values, in one of the standard widths.
 */
public class LNFormattedTextField extends JFormattedTextField implements Usable, LNCellEditor {

	public static final int WIDTH_SMALL_TIME_FIELD = 50;
	public static final int WIDTH_SMALL_NUMBER_FIELD = 60;
	public static final int WIDTH_PERCENTAGE_NUMBER_FIELD = 80;
	public static final int WIDTH_LARGE_NUMBER_FIELD = 120;
	public static final int WIDTH_VERY_LARGE_NUMBER_FIELD = 180;

	public LNFormattedTextField() {
		setHorizontalAlignment(SwingConstants.RIGHT);
		addActionListener(event -> commitEditing());
	}

	public LNFormattedTextField(AbstractFormatter formatter) {
		super(formatter);
		setHorizontalAlignment(SwingConstants.RIGHT);
		addActionListener(event -> commitEditing());
	}

	/** Fixes the preferred width, in pixels. */
	/** The smallest size of the field, in pixels. */
	public void setMinimumSize(int width, int height) {
		setMinimumSize(new Dimension(width, height));
	}

	public void setPreferredWidth(int width) {
		setPreferredSize(new Dimension(width, super.getPreferredSize().height));
	}

	/** At least as wide as the minimum size set, so that a form places the field at that width and not at its text's. */
	@Override
	public Dimension getPreferredSize() {
		Dimension size = super.getPreferredSize();
		return isMinimumSizeSet() ? new Dimension(Math.max(size.width, getMinimumSize().width), size.height) : size;
	}

	/** A form lays the field out again as its value grows or shrinks, so it shows it whole; a table's editor keeps its cell. */
	@Override
	public boolean isValidateRoot() {
		return getParent() instanceof JTable;
	}

	@Override
	public void setUsable(boolean usable) {
		setEditable(usable);
	}

	@Override
	public boolean isUsable() {
		return isEditable();
	}

	/** As a cell editor: shows the cell's value, selected, so a key typed to start the edit replaces it. */
	@Override
	public javax.swing.JComponent getEditorComponent(Object initialContent) {
		setValue(initialContent);
		selectAll();
		return this;
	}

	/**
	 * A cell's editor keeps its selection as it takes the focus, which the reformat would move to the start: the value
	 * selected (F2), or the caret where a double click put it.
	 */
	@Override
	protected void processFocusEvent(java.awt.event.FocusEvent e) {
		int mark = getCaret().getMark();
		int dot = getCaret().getDot();
		super.processFocusEvent(e);
		if (e.getID() == java.awt.event.FocusEvent.FOCUS_GAINED && getParent() instanceof JTable && Math.max(mark, dot) <= getDocument().getLength()) {
			getCaret().setDot(mark);
			getCaret().moveDot(dot);
		}
	}

	/** As a cell editor: the value of the text typed so far, or the last valid value if the text does not parse. */
	@Override
	public Object getCellEditorValue() {
		try {
			commitEdit();
		} catch (java.text.ParseException e) {
			// the last valid value stays
		}
		return getValue();
	}
}
