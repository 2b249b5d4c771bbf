package com.calnolio.lisa.applicationframe.context;

import java.util.List;

import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPCommitListener;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.lisa.ui.UIContext;

/**
 * What a detail panel section can reach: the explorer node it shows, its detail panel and the
 * sections shown beside it.
 */
public interface DetailPanelContext<T> extends UIContext {

	/** The node chosen in the explorer; null when nothing is chosen. */
	T getCurrentExplorerNode();

	DetailPanel getDetailPanel();

	/** Reloads the sections of the detail panel from their models. */
	void refreshDetailPanel();

	List getCurrentDPSections();

	void setCurrentDPSection(DPSection dpSection);

	/** Commits the pending changes of the shown sections. */
	void commitChanges();

	void addDPCommitListener(DPCommitListener listener);

	void removeDPCommitListener(DPCommitListener listener);

	void navigateTo(NavigationPoint navigationPoint);
}
