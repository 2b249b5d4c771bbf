/*
 * Navigates to a counter booking rules point in two stages: it first writes the point's journal
 * consolidatable path and time level into the view config, then reloads the journal tree view
 * model, and only once loading succeeds does it run the inherited object-ID navigation that
 * selects the target. If loading fails, the caller's observer gets the exception and no selection
 * happens. createInternalNavigationPoint reads the same view config values back, so points built
 * from a selection carry the journal state that navigateTo set.
 */
package com.calnolio.summa.client.sections.counterbooking;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.applicationframe.navigation.NavigationObserver;
import com.calnolio.sarah.client.tree.ObjectIDNavigationController;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.sections.journal.JournalTreeViewModel;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.AbstractJournalNavigationPoint;
import com.calnolio.summa.shared.CounterBookingRulesNavigationPoint;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;

/**
 * Navigation in the counter booking rules section: the journal (financial area and time level)
 * of the navigation point is chosen and the tree loaded before the target node is selected.
 */
final class CounterBookingRulesNavigationController extends ObjectIDNavigationController {

	private final ClarkAppFrameViewConfig viewConfig;
	private final JournalTreeViewModel treeViewModel;

	CounterBookingRulesNavigationController(CounterBookingRulesSection section, ClarkAppFrameViewConfig viewConfig,
			JournalTreeViewModel treeViewModel) {
		super(section);
		this.viewConfig = viewConfig;
		this.treeViewModel = treeViewModel;
	}

	@Override
	public void navigateTo(InternalNavigationPoint navPoint, NavigationObserver observer) {
		// The cast requires every point given to this controller to be an
		// AbstractJournalNavigationPoint; any other type throws ClassCastException.
		AbstractJournalNavigationPoint point = (AbstractJournalNavigationPoint) navPoint;
		TreeDataNode[] path = point.getJournalConsolidatablePath();
		// When the point holds no stored path, it is rebuilt from the financial area's OID; if no
		// element is found for it, the view config gets a null path.
		if (path == null) {
			ConsolidatableElementTreeDataNode node = ConsolidatableElementClientUtil.getConsolidatableElement(point.getFinancialAreaOID());
			path = node == null ? null : node.getPathToRoot();
		}
		viewConfig.setJournalConsolidatablePath(path);
		viewConfig.setJournalTimeLevel(DimensionAccess.getInstance().getTimeLevel(point.getTimeLevelOID()));
		// Selection is deferred until the tree has loaded, so the target node is looked up in the
		// tree for the new journal.
		treeViewModel.load(new JournalTreeViewModel.LoadingObserver(point) {
			@Override
			public void succeeded() {
				// The qualified super call reaches the inherited navigation; an unqualified call
				// from this anonymous class would run this override again and reload in a loop.
				CounterBookingRulesNavigationController.super.navigateTo(navPoint, observer);
			}

			@Override
			public void navigationExceptionOccurred(NavigationException e) {
				observer.navigationExceptionOccurred(e);
			}
		});
	}

	@Override
	protected InternalNavigationPoint createInternalNavigationPoint(IdentifiableView selected) {
		// The view config must already hold a journal consolidatable and time level, as navigateTo
		// sets them, or this dereference fails.
		return new CounterBookingRulesNavigationPoint(viewConfig.getJournalConsolidatable().getObjectID(),
				viewConfig.getJournalTimeLevel().getObjectID(), viewConfig.getJournalConsolidatablePath(), selected);
	}
}
