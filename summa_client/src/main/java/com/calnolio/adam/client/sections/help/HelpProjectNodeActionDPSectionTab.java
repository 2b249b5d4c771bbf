/*
 * Shows a tab of hyperlinks, each of which builds a user action for the current explorer node and
 * runs it at once. Links and their action factories are kept in two lists that share the same
 * index. The detail panel context is set in `initDPSection`; until then, or when the current node
 * is not a `TreeDataNode`, a click does nothing. `setUsable` keeps the links usable whatever state
 * the tab is set to.
 */
package com.calnolio.adam.client.sections.help;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;

/**
 * Tab of a help project with the reports over all its topics: to-dos, topics in progress,
 * content changes and missing translations, and the export of the titles not yet translated. Each
 * link runs the report for the shown project.
 */
public class HelpProjectNodeActionDPSectionTab extends DPSectionTab {

	/**
	 * Null until `initDPSection` runs; `runAction` checks for this.
	 */
	private DetailPanelContext detailContext;
	private final List<LNHyperlink> links = new ArrayList<>();
	/**
	 * Entry i creates the action behind link i in `links`.
	 */
	private final List<BiFunction<DetailPanelContext, TreeDataNode, UserAction>> actionFactories = new ArrayList<>();

	public HelpProjectNodeActionDPSectionTab() {
		super(UIName.DE("Aktionen"));
		addAction(UIText.DE("Offene Punkte anzeigen"), HelpTopicNodeToDosReportAction::new);
		addAction(UIText.DE("Themen in Bearbeitung anzeigen"), HelpTopicNodesInProgressReportAction::new);
		addAction(UIText.DE("Inhaltliche Änderungen anzeigen"), HelpTopicNodeObserveContentChangesReportAction::new);
		addAction(UIText.DE("Fehlende Übersetzungen anzeigen"), HelpTopicNodeShowMissingTranslationsAction::new);
		addAction(UIText.DE("Kapitelnamen ohne Übersetzung exportieren"), ExportMissingTitleTranslationsUserAction::new);
	}

	private void addAction(UIText text, BiFunction<DetailPanelContext, TreeDataNode, UserAction> factory) {
		LNHyperlink link = new LNHyperlink(text);
		// Read before the link is added, so the index matches the position of both this link and
		// its factory.
		int index = links.size();
		link.addActionListener(event -> runAction(index, event));
		links.add(link);
		actionFactories.add(factory);
	}

	private void runAction(int index, java.awt.event.ActionEvent event) {
		// The node is read at click time, so the report covers the node shown at that moment.
		Object node = detailContext == null ? null : detailContext.getCurrentExplorerNode();
		if (node instanceof TreeDataNode) {
			// A fresh action is built for every click.
			actionFactories.get(index).apply(detailContext, (TreeDataNode) node).executeNow(event);
		}
	}

	@Override
	protected void initDPSection(DPSection section) {
		detailContext = section.getDetailPanelContext();
	}

	@Override
	protected void initUI() {
		FormLayout layout = FormLayout.createDefault(this);
		layout.add(0, 0, LNLabel.createCaption(UIText.DE("Berichte über alle Themen des Projekts:")));
		// Row 0 holds the caption, so link i goes to row i + 1.
		for (int i = 0; i < links.size(); i++) {
			layout.add(0, i + 1, links.get(i), FormLayout.NORTHWEST);
		}
		layout.addColumnToFillIfSpaceAvailable(0);
		// The empty row below the last link takes the spare height, which keeps the links at the
		// top.
		layout.addRowToFillIfSpaceAvailable(links.size());
	}

	@Override
	public void setUsable(boolean usable) {
		// The loop runs after `super`, so the links end up usable whatever value was passed.
		super.setUsable(usable);
		// the reports only read, so they stay available when the project is not being edited
		for (LNHyperlink link : links) {
			link.setUsable(true);
		}
	}
}
