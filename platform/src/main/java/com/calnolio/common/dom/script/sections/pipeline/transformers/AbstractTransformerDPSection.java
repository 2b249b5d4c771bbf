package com.calnolio.common.dom.script.sections.pipeline.transformers;

import com.calnolio.common.dom.base.DOMUIContext;
import com.calnolio.common.dom.base.detailpanel.DOMDPSection;
import com.calnolio.common.dom.base.detailpanel.DOMDPSectionModel;
import com.calnolio.common.dom.base.detailpanel.DOMDPSectionTab;
import com.calnolio.common.dom.base.detailpanel.DOMGUIController;
import com.calnolio.lisa.help.HelpID;

/**
 * The section of a transformer: the tab with its input and output columns (unless left out by
 * {@link DOMGUIController.Options#NO_INPUT_OUTPUT_TAB}); subclasses put their configuration tabs in front.
 */
public abstract class AbstractTransformerDPSection extends DOMDPSection
{
	protected AbstractTransformerDPSection(DOMUIContext uiContext, DOMDPSectionModel model, HelpID helpID, DOMGUIController.Mode mode,
			DOMGUIController.Options... options)
	{
		super(uiContext, model, helpID, mode, options);
		if (!hasOption(DOMGUIController.Options.NO_INPUT_OUTPUT_TAB))
		{
			// called before the subclass constructor runs: implementations use their arguments only
			addTab(createInputOutputTab(uiContext, model));
		}
	}


	protected abstract DOMDPSectionTab createInputOutputTab(DOMUIContext uiContext, DOMDPSectionModel model);
}
