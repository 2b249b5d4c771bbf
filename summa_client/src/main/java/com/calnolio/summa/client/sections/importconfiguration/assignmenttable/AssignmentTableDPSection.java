/*
 * Shows an assignment table in a detail panel: a general form with type, name and a "rename from
 * source" checkbox, above a tab area. The tabs are one per visible dimension, then a usages tab
 * and a description tab. initDPSection binds the widgets to AssignmentTableDPSectionModel keys and
 * builds the layout, which also creates the tab manager; only then is the tab manager initialised.
 * Activation, deactivation and usability are forwarded to the tab manager. A shared selector lets
 * a dimension tab switch to the tab of another dimension, and a listener shows the checkbox in
 * bold while the rename flag is true.
 */
package com.calnolio.summa.client.sections.importconfiguration.assignmenttable;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.sarah.client.misc.UsagesTab;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.Text;

import org.jetbrains.annotations.Nullable;

public class AssignmentTableDPSection extends NonScrollingDPSection {

	private final FormPanel generalForm = new FormPanel(UIText.DE("Allgemein"), true);
	private final PanelTypeLabel typeLabel = PanelTypeLabel.createForElementConfiguration();
	private final PanelCheckBox renameCheckBox = new PanelCheckBox(UIText.DE("Beim Zuordnen Bezeichnungen aus der Datenquelle \u00fcbernehmen"));
	/**
	 * Created in initDPSection rather than at declaration because it needs the section context.
	 */
	private PanelDataField nameField;
	private final LNHyperlink ledgerLink = new LNHyperlink();

	/**
	 * Stays null until buildLayout runs, which is why setUsableComponents checks it before use.
	 */
	private DPSectionTabManager tabManager;
	private final List<DPSectionTab> tabs = new ArrayList<>();

	@Override
	public Class getDPSectionModelClass() {
		return AssignmentTableDPSectionModel.class;
	}

	@Override
	public void initDPSection() {
		// initialize components
		typeLabel.setModelAndKey(model, "key_type", "oid");
		nameField = new PanelDataField(context, Name.TYPE);
		nameField.setModelAndKey(model, "name");
		ledgerLink.setModelAndKey(getDPSectionModel(), "generalLedger");
		ledgerLink.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The ledger is read from the model at click time, so the link always follows the
				// currently loaded table.
				StatisticsUtil.navigateToLedger((IdentifiableView) model.get("generalLedger"),
						getDetailPanelContext());
			}
		});

		// Must come before tabManager.initDPSection, since buildLayout is what creates the tab
		// manager and its tabs.
		buildLayout();
		tabManager.initDPSection(this);
		renameCheckBox.setModelAndKey(model, AssignmentTableDPSectionModel.RENAME_KEY);
		// The listener only reacts to later changes of the rename key; it does not set the font
		// for the value already in the model.
		model.getPropertyChangeFacade().addPropertyChangeListener(AssignmentTableDPSectionModel.RENAME_KEY, renameListener);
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
	public DetailPanelTitleComponent[] getTitleComponents() {
		return new DetailPanelTitleComponent[] {
			new ChangeEventDetailPanelTitleComponent(context)
		};
	}

	@Nullable
	@Override
	public HelpID getHelpID() {
		return HelpID.create("AssignmentTableDPSection");
	}

	@Override
	public Data getTitle() {
		// A Data name is returned as it is, any other non-null value is converted through
		// toString, and a missing name gives Text.NIL.
		Object nameObject = model.get("name");
		Data text;
		if (nameObject instanceof Data) {
			text = (Data) nameObject;
		} else {
			text = nameObject == null ? Text.NIL : Text.valueOf(nameObject.toString());
		}
		return text;
	}

	@Override
	public void setUsableComponents(final boolean usable) {
		generalForm.setUsable(usable);

		// do the tabs if initialized
		if (tabManager != null) {
			tabManager.setUsable(usable);
		}

		// The ledger link's usability is the inverse of the rest: setUsableComponents(false)
		// enables the link, true disables it.
		ledgerLink.setUsable(!usable);
	}

	private void createTabs() {
		// A single selector is shared by all dimension tabs. Tabs are added in the order of
		// Dimension.values(), skipping hidden dimensions, then the usages tab, then the
		// description tab.
		DimensionTabSelector selector = new DimensionTabSelector();
		for (Dimension dim : Dimension.values()) {
			if (dim.isDimensionTabVisible()) {
				tabs.add(dim.createDimensionTab(selector));
			}
		}
		tabs.add(new UsagesTab());
		tabs.add(new DescriptionDPSectionTab("descriptionMediaDocument",
				"name"));
	}

	private void buildLayout() {
		generalForm.add(0, 0, LNLabel.createCaption(UIText.DE("Typ:")), FormPanel.LABEL_WEST);
		generalForm.add(1, 0, typeLabel, FormPanel.HORIZONTAL_FILL);
		generalForm.add(0, 1, LNLabel.createCaption(UIText.DE("Name:")), FormAlignment.LABEL_WEST);
		generalForm.add(1, 1, nameField, FormAlignment.HORIZONTAL_FILL);
		generalForm.add(0, 2, 2, 1, renameCheckBox, FormAlignment.HORIZONTAL_FILL);
		// The name column absorbs extra width and may shrink by 20 when space runs short; the type
		// row is handled the same way vertically.
		generalForm.addColToFillIfSpaceAvailable(nameField);
		generalForm.setColToCrunchIfNecessary(nameField, 20);
		generalForm.addRowToFillIfSpaceAvailable(typeLabel);
		generalForm.setRowToCrunchIfNecessary(typeLabel, 20);

		createTabs();
		tabManager = new DPSectionTabManager(tabs);
		tabManager.initUI();

		generalForm.enableToggling("AssignmentTableGeneralPanel");
		generalForm.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);
		VerticalFormFlowLayout layout = VerticalFormFlowLayout.createForDetailPanel(this);
		layout.addRow(generalForm);
		layout.addRow(tabManager.getUIComponent());
		// The tab area may be squeezed by 30 when the panel is too small, so the general form
		// keeps its size.
		layout.setCrunchableRow(tabManager.getUIComponent(), 30);
	}

	private final class DimensionTabSelector implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			// Only events coming from a DimensionTab are handled. The first tab with the same
			// dimension is prepared and selected, and break stops the search there.
			if (e.getSource() instanceof AbstractAssignmentTableDPSectionTab.DimensionTab) {
				Dimension dim = ((AbstractAssignmentTableDPSectionTab.DimensionTab) e.getSource()).getDimension();

				for (DPSectionTab tab : tabs) {
					if (tab instanceof AbstractAssignmentTableDPSectionTab
							&& ((AbstractAssignmentTableDPSectionTab) tab).getDimension() == dim) {
						AbstractAssignmentTableDPSectionTab dimTab = (AbstractAssignmentTableDPSectionTab) tab;
						dimTab.prepareForSelection();
						tabManager.setSelectedTab(dimTab);
						break;
					}
				}
			}
		}
	}

	private PropertyChangeListener renameListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// The new value is unboxed directly: true shows the checkbox in bold, false in the
			// standard font.
			boolean newValue = (Boolean)evt.getNewValue();
			renameCheckBox.setFont(newValue ? LookAndFeel.FONT_STANDARD_BOLD : LookAndFeel.FONT_STANDARD);
		}
	};
}
