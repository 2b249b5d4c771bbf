/*
 * Holds the user actions for style sheets. ShowStyleSheetDesigner opens a DOM editor on one style
 * sheet node, using a style sheet section config keyed by the node's object ID and a style sheet
 * explorer config.
 */
package com.calnolio.summa.client.sections.stylesheet;

import com.calnolio.common.dom.base.section.DOMExplorerConfig;
import com.calnolio.common.dom.base.section.DOMExplorerDetailSection;
import com.calnolio.common.dom.base.section.DOMSectionConfig;
import com.calnolio.common.dom.stylesheet.StyleSheetExplorerConfig;
import com.calnolio.common.dom.stylesheet.StyleSheetSectionConfig;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.toolbar.ToolBar;
import com.calnolio.lisa.applicationframe.toolbar.ToolBarGroup;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.summa.client.sections.dom.AbstractDOMEditUserAction;
import com.calnolio.summa.client.sections.dom.SaveDOMUserAction;

import java.util.Collections;

public class StyleSheetUserActions {

	public static class ShowStyleSheetDesigner extends AbstractDOMEditUserAction {

		public ShowStyleSheetDesigner(UIContext context, IdentifiableView domNode, boolean readOnly) {
			// The boolean is negated before it reaches the superclass, so readOnly true becomes
			// false there.
			super(context, domNode, !readOnly);
		}

		@Override
		protected DOMSectionConfig getDOMSectionConfig() {
			// Builds the section config from the node's object ID as a string key, its name, the
			// ID itself and an empty map.
			return new StyleSheetSectionConfig(Long.toString(getDomNode().getObjectID()), getDomNode().getName(), getDomNode().getObjectID(), Collections.emptyMap()) {

				@Override
				public void fillToolBar(ToolBar toolBar, DOMExplorerDetailSection sectionTable, boolean isTree) {
					//add the save action first
					ToolBarGroup saveActionsGroup = toolBar.getOrCreateToolBarGroup("Save");
					// Adds the save button to the "Save" group before the default toolbar entries,
					// using this action's DOM node, download file and read-only flag.
					SaveDOMUserAction saveAction = new SaveDOMUserAction(ShowStyleSheetDesigner.this.getDomNode(), sectionTable,
							ShowStyleSheetDesigner.this.getDownloadFile(), ShowStyleSheetDesigner.this.isReadOnly());
					saveActionsGroup.add(saveAction.createToolbarButton());
					// Also registers the save action with the section table as a stateful action.
					sectionTable.addStatefulUserAction(saveAction);
					
					//then the default toolbar entries
					super.fillToolBar(toolBar, sectionTable, isTree);
				}
			};
		}

		@Override
		protected DOMExplorerConfig getDOMExplorerConfig() {
			return new StyleSheetExplorerConfig();
		}
	}
}
