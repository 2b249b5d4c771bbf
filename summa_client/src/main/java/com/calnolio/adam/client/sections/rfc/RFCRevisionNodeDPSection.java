/*
 * Editable RFC revision section: it runs the shared setup, then clears the translation flag so the
 * state-related fields can become editable, and uses the always-true tab edit handler.
 */
package com.calnolio.adam.client.sections.rfc;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;

public class RFCRevisionNodeDPSection extends RFCRevisionTranslationNodeDPSection
{
	@Override
	public void initDPSection()
	{
		super.initDPSection();
		super.setIsTranslation(false);
	}

	@Override
	protected DPSectionTabManager createDPSectionTabManager()
	{
		return new DPSectionTabManager(new ContentSectionTab(this.alwaysTrueEditHandler));
	}
}
