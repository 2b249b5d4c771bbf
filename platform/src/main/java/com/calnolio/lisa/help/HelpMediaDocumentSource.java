package com.calnolio.lisa.help;

import com.calnolio.lisa.doc.SimpleMediaDocumentSource;
import com.calnolio.lisa.ui.UIContext;

import org.jetbrains.annotations.NotNull;

/**
 * The source of a shown help topic. Its links are help IDs by default: following one shows that
 * help page (another link handler may be set).
 */
public class HelpMediaDocumentSource extends SimpleMediaDocumentSource {

	private final UIContext context;

	public HelpMediaDocumentSource(@NotNull UIContext context) {
		this.context = context;
		setHyperlinkHandler(new com.calnolio.lisa.doc.MediaDocumentSourceHyperlinkHandler() {
			@Override
			public boolean isHyperlinkNavigationAvailable() {
				return true;
			}

			@Override
			public void handleHyperlink(@NotNull UIContext uiContext, @NotNull String href) {
				if (HelpTopicNavigationPoint.isValidHelpID(href)) {
					HelpManager.getInstance().showHelp(uiContext, HelpID.create(href));
				}
			}
		});
	}

	/** The context the topic is shown in. */
	@NotNull
	public UIContext getContext() {
		return context;
	}
}
