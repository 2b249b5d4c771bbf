/*
 * Tab where an employee rates satisfaction factors, grouped into collapsible category panels, with
 * one SatisfactionBox per factor. initDPSection stores the section model and context, builds the
 * scroll pane and builds the boxes. initUI only places that scroll pane, so it relies on
 * initDPSection having run. The boxesByFactor map links each factor to its box, and refreshRatings
 * uses it to push the model's "satisfactionRatings" values into the boxes. A property listener
 * keeps the boxes in sync while the tab is active. Categories, and so their boxes, appear only
 * when the current license contains the category's license module.
 */
package com.calnolio.adam.client.sections.employee.employeeform;

import com.calnolio.adam.client.sections.employee.ratebox.SatisfactionBox;
import com.calnolio.adam.shared.employee.EmployeeRole;
import com.calnolio.adam.shared.employee.Phase;
import com.calnolio.adam.shared.employee.PhaseState;
import com.calnolio.adam.shared.employee.SatisfactionCategory;
import com.calnolio.adam.shared.employee.SatisfactionFactor;
import com.calnolio.adam.shared.employee.SatisfactionRatingContainer;
import com.calnolio.adam.shared.employee.TalkType;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.MultiLineLabel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.client.communication.SarahAccessBridge;

import java.beans.PropertyChangeListener;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ScrollPaneConstants;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

public class SatisfactionRatingDPSectionTab extends AbstractEmployeeFormDPSectionTab {
	
	/**
	 * Only factors of licensed categories get an entry. The map is refilled on every rebuild.
	 */
	private final Map<SatisfactionFactor, SatisfactionBox> boxesByFactor = new HashMap<>();
	
	/**
	 * This panel lives inside the scroll pane and holds the info text and the category panels.
	 */
	private final InnerFormPanel innerFormPanel = new InnerFormPanel();
	
	private DPSectionModel sectionModel;
	private UIContext uiContext;
	private LNScrollPane scrollPane;
	
	/**
	 * Kept as one instance so that deactivate removes exactly the listener that activate added.
	 */
	private final PropertyChangeListener satisfactionListener = event -> refreshRatings();
	
	public SatisfactionRatingDPSectionTab() {
		super((Data) UIText.DE("Zufriedenheitsbewertung"));
	}

	@Override
	public void updateBy(TalkType talkType, EmployeeRole role, Phase talkPhase,
			PhaseState phaseState, boolean isHrRated) {
		// Visibility needs all three conditions together: phase PREPARE or later, a talk type that
		// rates the supervisor, and the EMPLOYEE role. The boxes are not updated here. They follow
		// the model through refreshRatings.
		setShow(talkPhase.isEqualOrLater(Phase.PREPARE) && talkType.isRateSuperviserType() && role == EmployeeRole.EMPLOYEE);
	}

	@Override
	protected void initDPSection(DPSection dpSection) {
		// These must be set before rebuildPanels, which reads ratings from sectionModel and passes
		// uiContext to every box.
		this.sectionModel = dpSection.getDPSectionModel();
		this.uiContext = dpSection.getDetailPanelContext();
		
		this.scrollPane = LNScrollPane.createForInnerFormPanel(innerFormPanel);
		// Horizontal scrolling is turned off, so the content has to fit the available width.
		this.scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		
		rebuildPanels();
	}

	@Override
	protected void activate() {
		// The boxes are activated first, then refreshed with the current model values. Only after
		// that does the listener start forwarding later changes.
		for (SatisfactionBox box : boxesByFactor.values()) {
			box.activate();
		}
		
		refreshRatings();
		
		sectionModel.getPropertyChangeFacade().addPropertyChangeListener("satisfactionRatings", satisfactionListener);
	}

	@Override
	protected void deactivate() {
		for (SatisfactionBox box : boxesByFactor.values()) {
			box.deactivate();
		}
		
		// Removing the same listener instance stops updates while the tab is inactive.
		sectionModel.getPropertyChangeFacade().removePropertyChangeListener("satisfactionRatings", satisfactionListener);
	}

	@Override
	protected void initUI() {
		// The scroll pane is the only component, and row 0 and column 0 take all spare space, so
		// it fills the content panel.
		getContentPanelLayout().add(0, 0, scrollPane, FormAlignment.BOTH_FILL);
		getContentPanelLayout().addRowToFillIfSpaceAvailable(0);
		getContentPanelLayout().addColumnToFillIfSpaceAvailable(0);
	}
	
	private void rebuildPanels() {
		// The map and panel are cleared first, so a rebuild never leaves boxes or components from
		// an earlier build behind.
		boxesByFactor.clear();
		innerFormPanel.removeAll();
		
		FormLayout layout = FormLayout.createEmbeddedDefault(innerFormPanel);
		MultiLineLabel infoText = new MultiLineLabel((Data) UIText.DE("Hier bewertest Du anonym Musterfirma. Jedes Kriterium kann mit eins (schlecht) bis fünf (toll) Sternen bewertet werden. "+
				"Du kannst optional einen Kommentar zu Deiner Bewertung abgeben. Wenn Du keine Aussage zu einem Kriterium treffen willst, dann kannst Du auch 0 Sterne vergeben."));
		layout.add(0, 0, infoText, FormAlignment.HORIZONTAL_FILL);
		
		// Row 0 holds the info text. For example, if two categories are licensed, they take rows 1
		// and 2, and unlicensed categories leave no gaps.
		int row = 1;
		for (SatisfactionCategory category : SatisfactionCategory.values()) {
			if (getAccessBridge().getLicense().getLicenseModules().contains(category.getLicenseModule())) {
				layout.add(0, row++, createCategoryPanel(category), FormAlignment.BOTH_FILL);
			}
		}
		
		layout.addColumnToFillIfSpaceAvailable(0);
		
		LNSwingUtilities.validateAndRepaint(innerFormPanel);
	}

	private FormPanel createCategoryPanel(SatisfactionCategory category) {
		FormPanel formPanel = new FormPanel(category.toData(), true);
		formPanel.enableToggling(category.name());
		formPanel.setFormPanelType(FormPanel.FormPanelType.SUB_FORM_PANEL);
		
		@SuppressWarnings("unchecked")
		Map<SatisfactionFactor, SatisfactionRatingContainer> ratings = (Map<SatisfactionFactor, SatisfactionRatingContainer>)sectionModel.getValue("satisfactionRatings");
		
		List<SatisfactionFactor> factors = SatisfactionFactor.getByCategory(category);
		
		for (int i = 0; i < factors.size(); i++) {
			SatisfactionFactor factor = factors.get(i);
			
			// Factor i goes in row i, with its caption in column 0 and its box in column 1. Column
			// 1 is the one that widens.
			SatisfactionBox box = new SatisfactionBox(uiContext, sectionModel, factor, ratings.get(factor));
			formPanel.add(0, i, LNLabel.createCaption((Data) factor.getLabelCaption()), FormAlignment.LABEL_WEST);
			formPanel.add(1, i, box, FormAlignment.HORIZONTAL_FILL);
			
			// Registering the box here lets refreshRatings find it later by its factor.
			this.boxesByFactor.put(factor, box);
		}
		
		formPanel.addColToFillIfSpaceAvailable(1);
		
		return formPanel;
	}
	
	private void refreshRatings() {
		@SuppressWarnings("unchecked")
		Map<SatisfactionFactor, SatisfactionRatingContainer> ratings = (Map<SatisfactionFactor, SatisfactionRatingContainer>)sectionModel.getValue("satisfactionRatings");
		// Entries come from the model map, not from the boxes. The license check limits lookups to
		// categories whose boxes were built in rebuildPanels.
		for (Map.Entry<SatisfactionFactor, SatisfactionRatingContainer> entry : ratings.entrySet()) {
			SatisfactionFactor satisfactionFactor = entry.getKey();
			if (getAccessBridge().getLicense().getLicenseModules().contains(satisfactionFactor.getCategory().getLicenseModule())) {
				SatisfactionBox box = boxesByFactor.get(satisfactionFactor);
				box.updateContainer(entry.getValue());
			}
		}
	}
	
	private static SarahAccessBridge getAccessBridge() {
		// The access bridge singleton is fetched inside a privileged action, both when building
		// the panels and on every refresh.
		return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
	}
}
