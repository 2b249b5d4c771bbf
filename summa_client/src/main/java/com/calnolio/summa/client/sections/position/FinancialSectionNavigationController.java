/*
 * Translates between the financial section's state and navigation points. getNavigationPoint
 * captures the view config and the explorer's stored view properties into a FinancialSectionURL,
 * which is written into a FinancialNavigationPoint's internal URL. navigateTo parses such a URL
 * back, applies it to the view config and explorer, and reports success to the observer. Both
 * temporarily force the explorer's tree root visible and restore the previous setting afterwards.
 */
package com.calnolio.summa.client.sections.position;

import com.calnolio.lisa.applicationframe.navigation.AbstractNavigationController;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationObserver;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.FinancialNavigationPoint;

import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

public class FinancialSectionNavigationController extends AbstractNavigationController {

	private FinancialSection section;

	public FinancialSectionNavigationController(FinancialSection section) {
		super(section);
		this.section = section;
	}

	public void selectionChanged() {
		// do nothing
	}

	@Override
	public void navigateTo(InternalNavigationPoint point, NavigationObserver observer) {
		// temporarily force tree root to be visible
		boolean oldRootValue = section.getExplorer().isRootVisiblePersistent();
		section.getExplorer().setRootVisiblePersistent(true);

		// The point is cast to FinancialNavigationPoint, so only points made by getNavigationPoint
		// or of that type can be handed in.
		FinancialSectionURL sectionURL = FinancialSectionURL.fromInternalURL(((FinancialNavigationPoint) point).getInternalURL());
		ClarkAppFrameViewConfig config = (ClarkAppFrameViewConfig) section.getExplorerContext().getAppFrameViewConfig();
		Map<String, Object> requestedSectionProperties = new HashMap<>();
		// The URL writes its values into the view config and collects any explorer properties into
		// the map.
		sectionURL.updateViewConfig(config, requestedSectionProperties);

		// Explorer properties are reloaded only when the URL carried some.
		if (!requestedSectionProperties.isEmpty()) {
			section.getExplorer().loadViewConfigurationProperties(requestedSectionProperties);
		}

		// When the URL names an object ("oid"), the tree selection is cleared on a later
		// event-loop turn, after the work started by the view config update has run.
		if (point.getInternalURL().containsKey("oid")) {
			// clear selection since there was an object specified
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					section.getExplorer().getTreeTable().getSelectionModel().clearSelection(true);
				}
			});
		}

		// restore previous root visibility
		section.getExplorer().setRootVisiblePersistent(oldRootValue);

		// The observer is told of success unconditionally once the URL has been applied.
		observer.navigationSucceeded();
	}

	@Override
	public InternalNavigationPoint getCurrentNavigationPoint() {
		// Passes the explorer's current node on to getNavigationPoint.
		return getNavigationPoint(section.getExplorer().getCurrentExplorerNode());
	}

	public InternalNavigationPoint getNavigationPoint(Object object) {
		// A section that is not selected yields no navigation point.
		if (!section.isSelected()) {
			return null;
		}

		// temporarily force tree root to be visible
		boolean oldRootValue = section.getExplorer().isRootVisiblePersistent();
		section.getExplorer().setRootVisiblePersistent(true);

		ClarkAppFrameViewConfig viewConfig = (ClarkAppFrameViewConfig) section.getExplorerContext()
				.getAppFrameViewConfig();
		ln.base_data.Data<?> sectionName = section.getSectionName();
		// A section name that is already NameData is used as it is; any other name is converted
		// through its display string into a Name.
		FinancialNavigationPoint point = new FinancialNavigationPoint(section.getKey(),
				sectionName instanceof ln.base_data.text.NameData ? (ln.base_data.text.NameData) sectionName
						: ln.base_data.text.Name.safeValueOf(ln.base_data.locale.DisplayDataFormatContextManager.toDisplayString(sectionName)));

		HashMap<String, Object> sectionProperties = new HashMap<String, Object>();
		// The explorer's view settings are stored into a fresh map so that the URL can carry them
		// alongside the view config.
		section.getExplorer().storeViewConfigurationProperties(sectionProperties);

		FinancialSectionURL sectionURL = FinancialSectionURL.fromViewConfig(viewConfig, sectionProperties);
		// The URL is written into the point's own internal URL map, which navigateTo later reads
		// back.
		sectionURL.updateInternalURL(point.getInternalURL());

		// restore previous root visibility
		section.getExplorer().setRootVisiblePersistent(oldRootValue);

		return point;
	}

}
