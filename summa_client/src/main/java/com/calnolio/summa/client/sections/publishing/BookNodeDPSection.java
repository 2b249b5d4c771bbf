/*
 * Detail panel section for a book node, which adds a book-specific general panel, a script tab and
 * a description tab to the publishing node section, and takes its title from the model's name
 * value.
 */
package com.calnolio.summa.client.sections.publishing;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;

import ln.base_data.Data;
import ln.base_data.text.Text;

import org.jetbrains.annotations.Nullable;

/**
 * A detail panel section for a "book node" (= publishing node of type "Book").
 */
public class BookNodeDPSection extends AbstractPublishingNodeDPSection {
	@Nullable
	public HelpID getHelpID() {
		return HelpID.create("BookNode.DPSection");
	}

	/**
	 * A Data name is returned as is, null yields Text.NIL, and any other value is turned into text
	 * through toString; for example, a String "Handbook" becomes Text.valueOf("Handbook").
	 */
	@Override
	public Data getTitle() {
		Object rawTitle = getDPSectionModel().get("name");
		if (rawTitle instanceof Data) {
			return (Data) rawTitle;
		} else {
			return rawTitle == null ? (Data) Text.NIL : (Data) Text.valueOf(rawTitle.toString());
		}
	}

	/**
	 * Makes the framework create a BookNodeDPSectionModel, which seeds the library list.
	 */
	@Override
	public Class<?> getDPSectionModelClass() {
		return BookNodeDPSectionModel.class;
	}

	@Override
	protected DPSectionTabManager createDPSectionTabManager() {
		// The script tab is the main tab. The description tab is given the model keys for the
		// description document and the name.
		return new DPSectionTabManager(new PublishingNodeScriptTab(), new DPSectionTab[] {
				new DescriptionDPSectionTab("descriptionMediaDocument", "name") });
	}
	
	@Override
	protected PublishingGeneralPanel createGeneralPanel() {
		return new BookPublishingGeneralPanel();
	}
}
