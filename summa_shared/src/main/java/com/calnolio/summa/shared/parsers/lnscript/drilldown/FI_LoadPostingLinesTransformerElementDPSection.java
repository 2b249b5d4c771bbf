/*
 * Builds the detail-panel section for the posting transformer element; in detail-panel mode it
 * places an extra mapping tab first. That tab shows an output-to-input mapping table bound to the
 * model's "postingLineColumns" property, checked against the "inputData" column metadata. A
 * listener on that property re-syncs the table whenever the list changes, and kill removes the
 * listener. The input/output tab is the fixed-output variant.
 */
package com.calnolio.summa.shared.parsers.lnscript.drilldown;

import com.calnolio.common.dom.base.DOMUIContext;
import com.calnolio.common.dom.base.detailpanel.DOMDPSectionModel;
import com.calnolio.common.dom.base.detailpanel.DOMDPSectionTab;
import com.calnolio.common.dom.base.detailpanel.DOMGUIController;
import com.calnolio.common.dom.script.elements.ColumnMetaData;
import com.calnolio.common.dom.script.elements.transformers.FixedOutputToInputMappingListEditorModel;
import com.calnolio.common.dom.script.elements.transformers.OutputToInputMapping;
import com.calnolio.common.dom.script.sections.ConfigurationDPSectionTab;
import com.calnolio.common.dom.script.sections.pipeline.InputFixedOutputTab;
import com.calnolio.common.dom.script.sections.pipeline.transformers.AbstractTransformerDPSection;
import com.calnolio.common.dom.script.sections.pipeline.transformers.OutputToInputMappingPanel;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.BorderFactory;

import ln.base_data.Data;
import ln.base_data.text.Text;

public class FI_LoadPostingLinesTransformerElementDPSection extends AbstractTransformerDPSection {


	public FI_LoadPostingLinesTransformerElementDPSection(DOMUIContext context, DOMDPSectionModel domModel,
			DOMGUIController.Mode mode, DOMGUIController.Options... options)
	{
		super(context, domModel, HelpID.create("ScriptDesigner.LoadPostingLines"), mode, options);
		// The mapping tab exists only in detail-panel mode; index 0 puts it ahead of every tab the
		// superclass has already inserted.
		if (mode.isDPSection())
		{
			insertTab(0, new PostingLinesTab(domModel));
		}
	}


	@Override
	protected DOMDPSectionTab createInputOutputTab(DOMUIContext context, DOMDPSectionModel domModel)
	{
		// Replaces the superclass's default input/output tab with the fixed-output one.
		return new InputFixedOutputTab(domModel, context);
	}

	private static class PostingLinesTab extends ConfigurationDPSectionTab
	{

		/**
		 * Kept so the panel's overrides can read "inputData" and "postingLineColumns" live on each
		 * call, and so kill can reach the same property facade.
		 */
		private final DOMDPSectionModel model;
		private final OutputToInputMappingPanel panel;
		/**
		 * Stored in a field because removal in kill needs the same instance that was registered.
		 */
		private final PropertyChangeListener postingLineColumnsListener;

		private PostingLinesTab(DOMDPSectionModel model)
		{
			super(true);
			this.model = model;

			// The panel reads the input metadata and the mapping list from the model on every call
			// instead of caching them, so it always reflects the current model state.
			panel = new OutputToInputMappingPanel(new FixedOutputToInputMappingListEditorModel(model, "postingLineColumns") {},
					false, OutputToInputMappingPanel.HeaderOrientation.NONE)
			{
				@Override
				protected Data getHeadline()
				{
					return Text.NIL;
				}


				@Override
				protected ColumnMetaData getInputMetaData()
				{
					return model.get("inputData");
				}


				@Override
				protected List<? extends OutputToInputMapping> getOutputToInputMappingList()
				{
					return model.get("postingLineColumns");
				}
			};
			// The first sync runs before the listener exists, so the table matches the model's
			// current list when the tab opens.
			panel.syncWithSimpleTableReport();

			postingLineColumnsListener = new PropertyChangeListener()
			{
				@Override
				public void propertyChange(PropertyChangeEvent evt)
				{
					panel.syncWithSimpleTableReport();

				}
			};
			// Registered under the same property name the editor model uses; without the matching
			// removal in kill, the model would keep this tab reachable after it is disposed.
			model.getPropertyChangeFacade().addPropertyChangeListener("postingLineColumns", postingLineColumnsListener);

			buildPanel();
		}


		@Override
		protected void kill()
		{
			// Undoes the registration made in the constructor.
			model.getPropertyChangeFacade().removePropertyChangeListener("postingLineColumns", postingLineColumnsListener);
		}


		private void buildPanel()
		{
			FormPanel formPanel = new FormPanel(getTabName(), true);

			FormLayout li = FormLayout.createDefault(formPanel);
			li.add(0, 0, panel, FormAlignment.BOTH_FILL);
			// Lets the single mapping column take all extra width, so the table stretches with the
			// tab.
			li.addColumnToFillIfSpaceAvailable(0);

			LNScrollPane scrollPane = LNScrollPane.create(formPanel);
			scrollPane.setViewportBorder(BorderFactory.createEmptyBorder());

			// The form is wrapped in a scroll pane so a long mapping list scrolls instead of
			// growing the tab.
			add(0, 0, scrollPane, FormAlignment.BOTH_FILL);

			// Together with the next line, this makes the scroll pane fill the whole tab in both
			// directions.
			addRowToFillIfSpaceAvailable(0);
			addColToFillIfSpaceAvailable(0);
		}
	}
}
