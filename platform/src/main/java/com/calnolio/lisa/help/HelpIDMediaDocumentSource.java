/*
 * Holds an optional help ID and shows it as a document with one link. setHelpID rebuilds that
 * document on each call. The handler set in the constructor opens the help page when the followed
 * link equals the current ID's string.
 */
package com.calnolio.lisa.help;

import com.calnolio.lisa.doc.MediaDocumentSourceHyperlinkHandler;
import com.calnolio.lisa.doc.SimpleMediaDocumentSource;
import com.calnolio.lisa.doc.html.HyperlinkContent;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.ui.UIContext;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A document leading to the help page of a help ID: a link that shows the page. Without a help ID
 * the document is empty.
 */
public class HelpIDMediaDocumentSource extends SimpleMediaDocumentSource {

	private HelpID helpID;

	public HelpIDMediaDocumentSource() {
		setHyperlinkHandler(new MediaDocumentSourceHyperlinkHandler() {
			@Override
			public boolean isHyperlinkNavigationAvailable() {
				return true;
			}

			@Override
			public void handleHyperlink(@NotNull UIContext context, @NotNull String href) {
				// Any other link, or any link while no ID is set, does nothing.
				if (helpID != null && helpID.getID().equals(href)) {
					HelpManager.getInstance().showHelp(context, helpID);
				}
			}
		});
	}

	@Nullable
	public HelpID getHelpID() {
		return helpID;
	}

	public void setHelpID(@Nullable HelpID helpID) {
		this.helpID = helpID;
		// A fresh document on each call, so setting null replaces the previous link with an empty
		// document.
		MediaDocument document = new MediaDocument();
		if (helpID != null) {
			document.newParagraph().addContent(new HyperlinkContent(UIText.DE("Hilfe zu diesem Format anzeigen"), helpID.getID()));
		}
		setMediaDocument(document);
	}
}
