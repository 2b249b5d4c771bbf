package com.calnolio.sarah.client.period;

import com.calnolio.lisa.help.HelpID;
import com.calnolio.sarah.client.sections.attribute.AttributeDPSection;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

/**
 * The detail section of an accounting year: the months it spans and its name, which can be edited.
 */
public class DeviantYearDPSection extends AttributeDPSection {

	@Override
	public Data getTitle() {
		return UIText.DE("Wirtschaftsjahr");
	}

	@Override
	public HelpID getHelpID() {
		return HelpID.create("DeviantYearDPSection");
	}
}
