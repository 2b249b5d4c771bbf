package com.calnolio.lisa.applicationframe.section.detailpanel;

import javax.swing.JComponent;

/**
 * A component a section shows in the title bar of its detail panel, ordered by its sort key.
 */
public interface DetailPanelTitleComponent {

	String getSortKey();

	JComponent getJComponent();

	void activate();

	void deactivate();

	/** Shows the section's current state anew; nothing to do for a component without state. */
	default void refresh() {
	}

	/** Told when the section's usable state changes. */
	void usabilityChanged(boolean usable);
}
