package com.calnolio.lisa.widgets.util;

import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.table.LNCellEditor;
import com.calnolio.lisa.widgets.table.LNCellRenderer;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A check box with more than two states: each click (or the space key) moves it to the next state of its list. A
 * content renderer draws each state.
 */
public class LNMultiCheckBox<T> extends JComponent implements Usable, LNCellEditor {

	/** Draws a state of the box. */
	@FunctionalInterface
	public interface ContentRenderer {

		/**
		 * @param content  the state to draw
		 * @param isActive whether the box has the focus
		 */
		void paintContent(Graphics g, Object content, boolean isActive, UIScaleContext uiScaleContext);
	}

	/** Told when the user moves the box to another state. */
	@FunctionalInterface
	public interface SelectionChangedListener {

		void selectionChanged(LNMultiCheckBox<?> checkBox);
	}

	private static final UIScaleContext NO_SCALING = new UIScaleContext(1.0);
	private static final int SIZE = 16;

	private final List<T> states;
	private final ContentRenderer renderer;
	private T selectedItem;
	private SelectionChangedListener selectionListener;
	private boolean usable = true;
	private boolean cellEditing;

	public LNMultiCheckBox(@NotNull T[] states, @Nullable T initialState, @NotNull ContentRenderer renderer) {
		this.states = Arrays.asList(states.clone());
		this.renderer = renderer;
		this.selectedItem = initialState;
		setFocusable(true);
		setOpaque(false);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		addMouseListener(new MouseAdapter() {
			// the press, which a table hands on to the cell editor it starts (the click it keeps)
			@Override
			public void mousePressed(MouseEvent e) {
				if (usable && isEnabled()) {
					requestFocusInWindow();
					next();
				}
			}
		});
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_SPACE && usable && isEnabled()) {
					next();
				}
			}
		});
	}

	/** Moves to the next state; after the last comes the first. */
	private void next() {
		if (states.isEmpty()) {
			return;
		}
		int index = states.indexOf(selectedItem);
		setSelectedItem(states.get((index + 1) % states.size()), true);
		if (cellEditing) {
			cellEditing = false;
			commitEditing();
		}
	}

	@Nullable
	public T getSelectedItem() {
		return selectedItem;
	}

	/** Shows the state; with notify, the selection listener learns of the change. */
	public void setSelectedItem(@Nullable T item, boolean notify) {
		if (!Objects.equals(item, selectedItem)) {
			selectedItem = item;
			repaint();
			if (notify && selectionListener != null) {
				selectionListener.selectionChanged(this);
			}
		}
	}

	public void setSelectedItem(@Nullable T item) {
		setSelectedItem(item, false);
	}

	public void setSelectionListener(@Nullable SelectionChangedListener listener) {
		this.selectionListener = listener;
	}

	@NotNull
	public List<T> getStates() {
		return states;
	}

	@Override
	public Dimension getPreferredSize() {
		return isPreferredSizeSet() ? super.getPreferredSize() : new Dimension(SIZE + 4, SIZE + 4);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics painted = g.create();
		try {
			renderer.paintContent(painted, selectedItem, hasFocus(), NO_SCALING);
		} finally {
			painted.dispose();
		}
	}

	/** Draws cell values with this box's renderer; a Boolean value (checked or not) as a plain check box. */
	@NotNull
	public LNCellRenderer getCellRenderer() {
		StatePainter painter = new StatePainter(renderer);
		LNCellRenderer checkBox = new LNCheckBox().getCellRenderer();
		return (table, value, isSelected, hasFocus, row, column) -> value instanceof Boolean
				? checkBox.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column) : painter.with(value, hasFocus);
	}

	/** Draws one state with a content renderer. */
	private static final class StatePainter extends JComponent {

		private final ContentRenderer renderer;
		private Object value;
		private boolean active;

		StatePainter(ContentRenderer renderer) {
			this.renderer = renderer;
			setOpaque(false);
		}

		StatePainter with(Object value, boolean active) {
			this.value = value;
			this.active = active;
			return this;
		}

		@Override
		protected void paintComponent(Graphics g) {
			Graphics painted = g.create();
			try {
				renderer.paintContent(painted, value, active, NO_SCALING);
			} finally {
				painted.dispose();
			}
		}
	}

	// ------------------------------------------------------------------ as cell editor

	@SuppressWarnings("unchecked")
	@Override
	public JComponent getEditorComponent(@Nullable Object initialContent) {
		selectedItem = (T) initialContent;
		cellEditing = true;
		return this;
	}

	@Override
	public Object getCellEditorValue() {
		return selectedItem;
	}

	/** A click on a cell of the box starts its edit at once, so the click reaches the box and moves it on. */
	@Override
	public boolean isStartCellEditingOnCellSelecting(@Nullable Object cellValue) {
		return true;
	}

	/** Only the space key starts an edit; it is not passed on. */
	@Override
	public EditOnKeyInput isStartEditingOnKeyInput(char keyInput) {
		return keyInput == ' ' ? EditOnKeyInput.START_EDITING_WITH_UNDEFINED_CHAR : EditOnKeyInput.NO_EDITING;
	}

	@Override
	public void setUsable(boolean usable) {
		this.usable = usable;
		repaint();
	}

	@Override
	public boolean isUsable() {
		return usable;
	}
}
