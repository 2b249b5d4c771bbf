/*
 * Read-only variant of the RFC revision detail section. It adds a locked revision row to the
 * general panel, reports READ_ACCESS through its own model, and gives its content tab an edit
 * handler that always answers false.
 */
package com.calnolio.adam.client.sections.rfc;

import com.calnolio.adam.client.sections.feature.ConditionedCommitDPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.panelwidgets.PanelStringField;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;

import ln.base_data.i18n.UIText;

public class RFCNodeDPSection extends RFCRevisionNodeDPSection
{
	private PanelStringField revisionField = new PanelStringField();
	/**
	 * Handed to the content tab in place of the inherited always-true handler.
	 */
	private DescriptionDPSectionTab.EditHandler editHandler = () -> false;

   @Override
   public Class getDPSectionModelClass()
   {
      return MyModel.class;
   }

   @Override
   public void setUsableComponents(boolean usable)
   {
      super.setUsableComponents(usable);
   	
      // Stays locked whatever flag is passed in.
      revisionField.setUsable(false);
   }

   @Override
   public void activate()
   {
      super.activate();
   }

   @Override
	public void deactivate()
	{
		super.deactivate();
	}

	@Override
	public void initDPSection()
	{
		// Must be installed before super.initDPSection, because the base layout reads the hook
		// once while building the general panel. The revision row goes at the given row and the
		// hook returns the row two further down. For example, row 2 after the URI row returns 4,
		// so the category row lands on 4.
		setGeneralPanelTopBiFunction((row,panel) -> {
			panel.add(0, row, LNLabel.createCaption(UIText.DE("Revision:")), FormAlignment.WEST);
			panel.add(1, row, 2, 1, revisionField);

			return row + 2;
		});

		super.initDPSection();
		
		// Bound only after the base setup has run.
		revisionField.setModelAndKey(model, "rfcRevision");
	}

	@Override
	protected DPSectionTabManager createDPSectionTabManager()
	{
		return new DPSectionTabManager(new ContentSectionTab(editHandler));
	}

   /**
    * Extends ConditionedCommitDPSectionModel because the base initDPSection casts the model to
    * that type.
    */
   public static class MyModel extends ConditionedCommitDPSectionModel 
   {
      @Override
      public DPSectionModel.DPSectionMode getDPSectionMode()
      {
         return DPSectionModel.DPSectionMode.READ_ACCESS;
      }
   }
}
