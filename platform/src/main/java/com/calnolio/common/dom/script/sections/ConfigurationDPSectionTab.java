package com.calnolio.common.dom.script.sections;

import com.calnolio.common.dom.base.detailpanel.DOMDPSectionTab;

import ln.base_data.i18n.UIText;

/**
 * The tab where an element is configured.
 */
public abstract class ConfigurationDPSectionTab extends DOMDPSectionTab
{
	private final boolean editable;


	/**
	 * @param editable whether the configuration may be changed here (rather than only shown)
	 */
	protected ConfigurationDPSectionTab(boolean editable)
	{
		super(UIText.DE("Konfiguration"));
		this.editable = editable;
	}


	public boolean isEditable()
	{
		return editable;
	}
}
