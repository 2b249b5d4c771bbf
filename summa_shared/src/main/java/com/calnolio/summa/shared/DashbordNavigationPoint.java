/*
 * Navigates to an object's section the way the parent class does, then hands the originating URL
 * to the detail section that opened. The wrapped observer runs after the base navigation succeeds.
 * It stores the URL as "navigationURL" in the model of the first detail-panel section and only
 * then reports success to the caller; failures are passed on unchanged.
 */
package com.calnolio.summa.shared;

import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.applicationframe.navigation.NavigationObserver;
import com.calnolio.lisa.applicationframe.navigation.SectionNavigationPoint;
import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.ui.UIContext;

public class DashbordNavigationPoint extends ObjectIDNavigationPoint {

	private final InternalURL url;
	
	public DashbordNavigationPoint(SectionNavigationPoint gnavPoint,
			InternalURL url) {
		super(gnavPoint.getSectionKey(), gnavPoint.getName(), url.getObjectID());
		this.url = url;
	}

	@Override
	protected void navigate(final UIContext context, final NavigationObserver callback) {
		super.navigate(context, new NavigationObserver() {
			public void navigationSucceeded() {
				// Expects the current section to be a DefaultExplorerDetailSection with at least
				// one DP section. Otherwise the cast or get(0) throws before the caller is told of
				// success.
				DefaultExplorerDetailSection detail = (DefaultExplorerDetailSection)  context.getUiContainer().getSectionManager().getCurrentSection();
				DPSection firstSection = (DPSection) detail.getDetailPanel().getCurrentDPSections().get(0);
				firstSection.getDPSectionModel().set("navigationURL", url);
				callback.navigationSucceeded();
			}
			public void navigationExceptionOccurred(NavigationException caught) {
				callback.navigationExceptionOccurred(caught);
			}
		});
	}
	
	
	
}
