package com.calnolio.lisa.applicationframe.section.explorer;

import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;

/**
 * A row of fields above an explorer, such as the choice of the data shown. Subclasses create their fields, then call
 * {@link #initUI()}, which lays them out in one row by {@link #addComponents(HorizontalFormFlowLayout)}.
 */
public abstract class AbstractExplorerHeaderPanel extends LNPanel {

	protected AbstractExplorerHeaderPanel() {
		setOpaque(false);
	}

	/** Lays out the fields; call once, after they are created. */
	protected void initUI() {
		removeAll();
		HorizontalFormFlowLayout layout = HorizontalFormFlowLayout.createDefault(this);
		addComponents(layout);
		revalidate();
	}

	/** Adds the fields to the row. */
	protected abstract void addComponents(HorizontalFormFlowLayout layout);

	/** The explorer is shown: the fields start following their data. */
	public abstract void activate();

	/** The explorer is hidden: the fields stop following their data. */
	public abstract void deactivate();
}
