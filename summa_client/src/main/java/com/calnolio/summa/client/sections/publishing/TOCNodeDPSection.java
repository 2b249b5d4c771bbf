/*
 * Builds the detail-panel section for configuring a table-of-contents node. It shows type, name
 * and how many levels to include, with a description tab below. The constructor only lays out
 * widgets via buildUI. initDPSection later binds each widget to keys of the section model, so the
 * section needs initDPSection before it shows model data. The level count is either unlimited or
 * limited to a number. Two radio buttons write the matching constant to "levelCountType" and a
 * number field holds "levelCount". Activation and usability changes are passed on to the tab
 * manager.
 */
package com.calnolio.summa.client.sections.publishing;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.panelwidgets.PanelNaturalFormattedNumberField;
import com.calnolio.lisa.panelwidgets.PanelRadioButtonModel;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.field.LNFormattedTextField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.summa.shared.SummaKeys;

import javax.swing.ButtonGroup;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;

/**
 * The GUI panel for configuration options on the table of content node
 *
 */
public class TOCNodeDPSection extends NonScrollingDPSection {

	/*
	 * General panel controls
	 */
	private final FormPanel generalPanel = new FormPanel(UIText.DE("Allgemein"), true);

	/*
	 * Tab manager holding the description tab
	 */
	private final DPSectionTabManager tabManager = new DPSectionTabManager(new DescriptionDPSectionTab("descriptionMediaDocument", "name"));

	private final PanelTypeLabel typeLabel = PanelTypeLabel.createForElementConfiguration();

	private final PanelDataField nameField = new PanelDataField(context, Name.TYPE);

	/**
	 * Picks the UNLIMITED level-count mode; its model is attached in initDPSection.
	 */
	private final LNRadioButton unlimitedButton = new LNRadioButton(UIText.DE("unbegrenzt"));

	/**
	 * Has no label of its own; buildUI places it directly before levelCountField so the number
	 * reads as its caption.
	 */
	private final LNRadioButton limitedButton = new LNRadioButton();

	/**
	 * Accepts natural numbers from 0 up to Integer.MAX_VALUE.
	 */
	private final PanelNaturalFormattedNumberField levelCountField = new PanelNaturalFormattedNumberField(
			LNFormattedTextField.WIDTH_SMALL_NUMBER_FIELD, 0.0, Integer.MAX_VALUE);

	public TOCNodeDPSection() {
		buildUI();
	}

	public Class getDPSectionModelClass() {
		return DefaultDPSectionModel.class;
	}

	@Override
	public void initDPSection() {
		generalPanel.enableToggling("TOCNodeGeneralPanel");
		/*
		 * Type and name of the node
		 */
		typeLabel.setModelAndKey(getDPSectionModel(), "key_type", "oid");
		nameField.setModelAndKey(getDPSectionModel(), "name");
		/*
		 * Number of levels: unlimited or limited to the given count
		 */
		PanelRadioButtonModel unlimitedButtonModel = new PanelRadioButtonModel(getDPSectionModel(), "levelCountType",
				SummaKeys.DPSectionParams.TOCDPSection.LevelCountType.UNLIMITED);
		unlimitedButton.setModel(unlimitedButtonModel);

		PanelRadioButtonModel limitedButtonModel = new PanelRadioButtonModel(getDPSectionModel(), "levelCountType",
				SummaKeys.DPSectionParams.TOCDPSection.LevelCountType.LIMITED);
		limitedButton.setModel(limitedButtonModel);

		// The group keeps the two buttons mutually exclusive in the UI, so selecting one deselects
		// the other.
		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(limitedButton);
		buttonGroup.add(unlimitedButton);

		levelCountField.setModelAndKey(getDPSectionModel(), "levelCount");

		// Runs after the widget bindings so the description tab is bound to the same section
		// model.
		tabManager.initDPSection(this);
	}

	@Override
	public void activate() {
		tabManager.activate();
	}

	@Override
	public void deactivate() {
		tabManager.deactivate();
	}

	@Override
	public void setUsableComponents(boolean usable) {
		// The general panel and the tab manager are switched along with the base components so
		// every control follows the same usable state.
		super.setUsableComponents(usable);
		generalPanel.setUsable(usable);
		tabManager.setUsable(usable);
	}

	/**
	 * Only creates the layout; no model is bound yet, because initDPSection runs later.
	 */
	private void buildUI() {
		tabManager.initUI();

		// Grid of label column 0 and widget columns 1–2, rows 0–3: type, name, then the level
		// choice spread over rows 2 and 3.
		FormLayout layout = FormLayout.createDefault(generalPanel);
		layout.add(0, 0, LNLabel.createCaption(UIText.DE("Typ:")), FormAlignment.LABEL_WEST);
		layout.add(1, 0, 2, 1, typeLabel, FormLayout.HORIZONTAL_FILL);

		layout.add(0, 1, LNLabel.createCaption(UIText.DE("Name:")), FormAlignment.LABEL_WEST);
		layout.add(1, 1, 2, 1, nameField, FormLayout.HORIZONTAL_FILL);

		layout.add(0, 2, LNLabel.createCaption(UIText.DE("Anzahl Ebenen:")), FormAlignment.LABEL_WEST);
		layout.add(1, 2, 2, 1, unlimitedButton);

		// Row 3 nests the limited button and the count field in one inner panel, with a minor gap
		// between them.
		InnerFormPanel levelPanel = new InnerFormPanel();
		FormLayout levelLayout = FormLayout.createEmbeddedDefault(levelPanel);
		levelLayout.add(0, 0, limitedButton);
		levelLayout.add(1, 0, levelCountField);
		levelLayout.setHorizontalGapBefore(1, FormGap.MINOR_GAP);
		layout.add(1, 3, levelPanel, FormAlignment.WEST);
		layout.addColumnToFillIfSpaceAvailable(1);

		// The section itself stacks the general panel over the tab area; row 1 takes any extra
		// height so the description tab grows.
		FormLayout panelLayout = FormLayout.createEmbeddedDefault(this);
		panelLayout.add(0, 0, generalPanel, FormAlignment.HORIZONTAL_FILL);
		panelLayout.add(0, 1, tabManager.getUIComponent(), FormAlignment.BOTH_FILL);
		panelLayout.addColumnToFillIfSpaceAvailable(0);
		panelLayout.addRowToFillIfSpaceAvailable(1);
	}
}
