package com.calnolio.lisa.widgets;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.LayoutManager;

import javax.swing.UIManager;

/**
 * A panel that holds tables and tree tables: opaque, in the background colour of tables. Making it (un)usable does
 * the same to the usable components inside.
 */
public class LNTableBackgroundPanel extends LNPanel implements Usable {

	private boolean usable = true;

	public LNTableBackgroundPanel() {
		this(new BorderLayout());
	}

	public LNTableBackgroundPanel(LayoutManager layout) {
		super(layout);
		setOpaque(true);
		java.awt.Color background = UIManager.getColor("Table.background");
		setBackground(background == null ? java.awt.Color.WHITE : background);
	}

	@Override
	public void setUsable(boolean usable) {
		this.usable = usable;
		for (Component component : getComponents()) {
			if (component instanceof Usable) {
				((Usable) component).setUsable(usable);
			}
		}
	}

	@Override
	public boolean isUsable() {
		return usable;
	}
}
