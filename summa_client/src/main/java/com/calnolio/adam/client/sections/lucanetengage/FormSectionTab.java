package com.calnolio.adam.client.sections.lucanetengage;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;

import javax.swing.ScrollPaneConstants;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

/**
 * Abstract superclass for form section tabs with a scrollable content panel.
 */
@SuppressWarnings("serial")
abstract class FormSectionTab extends DPSectionTab {

	/**
	 * model and context are null until initDPSection runs. Subclasses must call
	 * super.initDPSection before using them.
	 */
	protected DPSectionModel model;
	
	protected DetailPanelContext context;

	private FormLayout formLayout;

	FormSectionTab(@NotNull Data tabName) {
		super(tabName);
	}

	protected void initDPSection(DPSection section){
		
		// Save these objects as instance variables of this class, so that sub classes can use them.
		
		this.model = section.getDPSectionModel();
		this.context = section.getDetailPanelContext();
		
		// Create scroll pane for main panel.
		
		InnerFormPanel innerFormPanel = new InnerFormPanel();
		this.formLayout = FormLayout.createEmbeddedDefault(innerFormPanel);
		LNScrollPane scrollPane = LNScrollPane.createForInnerFormPanel(innerFormPanel);
		// Horizontal scrolling is disabled, so the form keeps to the available width and scrolls
		// only vertically.
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		
		// Add scroll pane to the parent layout, which is the default content panel layout of super class.
		
		FormLayout formLayout = super.getContentPanelLayout();
		formLayout.add(0, 0, scrollPane, FormAlignment.BOTH_FILL);
		// Row 0 and column 0 take all spare space, so the scroll pane fills the whole tab.
		formLayout.addRowToFillIfSpaceAvailable(0);
		formLayout.addColumnToFillIfSpaceAvailable(0);
	}
	
	/**
	 * @return the layout of the scrollable inner form panel
	 */
	protected FormLayout getContentLayout() {
		return this.formLayout;
	}
}
