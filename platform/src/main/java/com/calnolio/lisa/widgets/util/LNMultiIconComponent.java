package com.calnolio.lisa.widgets.util;

import com.calnolio.lisa.widgets.table.LNCellEditor;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows an icon as many times as a count says (e.g. one per import). As a cell editor of such a
 * count, a left click adds one, a right click takes one away, down to zero.
 */
public class LNMultiIconComponent extends JComponent implements LNCellEditor {

	private final Icon icon;
	private final int iconWidth;
	private final int iconHeight;
	private int count;
	private boolean usable = true;

	/**
	 * @param iconWidth  the width each icon takes
	 * @param iconHeight the height of the component's row of icons
	 */
	public LNMultiIconComponent(@NotNull Icon icon, int iconWidth, int iconHeight) {
		this.icon = icon;
		this.iconWidth = iconWidth;
		this.iconHeight = iconHeight;
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (!usable) {
					return;
				}
				count = e.getButton() == MouseEvent.BUTTON3 ? Math.max(0, count - 1) : count + 1;
				repaint();
				commitEditing();
			}
		});
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = Math.max(0, count);
		revalidate();
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		for (int i = 0; i < count; i++) {
			icon.paintIcon(this, g, i * iconWidth, Math.max(0, (getHeight() - icon.getIconHeight()) / 2));
		}
	}

	@Override
	public Dimension getPreferredSize() {
		return new Dimension(Math.max(iconWidth, count * iconWidth), Math.max(iconHeight, icon.getIconHeight()));
	}

	@Override
	public JComponent getEditorComponent(@Nullable Object initialContent) {
		setCount(initialContent instanceof Number ? ((Number) initialContent).intValue() : 0);
		return this;
	}

	@Override
	public Object getCellEditorValue() {
		return count;
	}

	@Override
	public void setUsable(boolean usable) {
		this.usable = usable;
	}

	@Override
	public boolean isUsable() {
		return usable;
	}
}
