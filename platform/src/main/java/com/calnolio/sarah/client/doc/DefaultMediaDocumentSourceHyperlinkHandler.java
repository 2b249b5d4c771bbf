package com.calnolio.sarah.client.doc;

import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;
import com.calnolio.lisa.doc.MediaDocumentSourceHyperlinkHandler;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.useraction.AbstractUserAction;
import com.calnolio.sarah.client.communication.SarahAccessBridge;

import org.jetbrains.annotations.NotNull;

/**
 * Follows the links of documents: links to objects of the model lead to the object in the
 * client, other links open in the browser.
 */
public class DefaultMediaDocumentSourceHyperlinkHandler implements MediaDocumentSourceHyperlinkHandler {

	@Override
	public boolean isHyperlinkNavigationAvailable() {
		return true;
	}

	@Override
	public void handleHyperlink(@NotNull UIContext context, @NotNull String href) {
		if (href.startsWith(InternalURL.PROTOCOL)) {
			NavigationPoint point = SarahAccessBridge.getInstance().loadNavigationPoint(context, href);
			if (point != null) {
				context.navigateTo(point);
			}
		} else {
			AbstractUserAction open = UIController.getInstance().createOpenHyperlinkUserAction(context, href, true);
			if (open != null) {
				open.executeNow(null);
			}
		}
	}
}
