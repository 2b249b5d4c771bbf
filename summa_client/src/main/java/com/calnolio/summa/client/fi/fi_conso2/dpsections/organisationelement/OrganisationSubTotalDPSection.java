/*
 * Edits a consolidatable sub-total in the detail panel: type, localized name, symbol, row format
 * and two check boxes, with attribute and description tabs below. initDPSection builds widgets
 * bound to model keys, lays them out and connects the tab manager. The
 * "userDefinedPropertiesAvailable" and "userDefinedProperties" flags decide which editors can be
 * used. The same rule is applied from initDPSection, from the property listener, from
 * setUsableComponents and from the attribute tab's usable callback. The section is also its
 * general panel's Usable.Callback, which inverts the type label's usable state.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.panelwidgets.LocalizableFieldModel;
import com.calnolio.lisa.panelwidgets.LocalizableNameField;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.RowFormatChooser;
import com.calnolio.lisa.widgets.SymbolChooser;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.sarah.client.sections.attribute.AttributeEditpanelDPSectionTab;
import com.calnolio.sarah.client.sections.attribute.PanelLocalizableNameDataModel;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationSubTotalState;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

import org.jetbrains.annotations.Nullable;

/**
 * Panel showing a consolidatable sub total.
 */
public class OrganisationSubTotalDPSection extends NonScrollingDPSection implements Usable.Callback {
	
	/**
	 * Created with this section as its Usable.Callback, so shouldSetUsable is asked for each
	 * component the panel makes usable or unusable.
	 */
	private final FormPanel generalPanel;
	
	private final LNLabel nameLabel;
	private LocalizableNameField nameField;
	private SymbolChooser symbolChooser;
	private RowFormatChooser rowFormatChooser;
	
	private final PanelCheckBox userDefinedPropertiesCheckBox;
	private final PanelCheckBox calcToPrevSubtotalCheckBox;
	
	// TabManager.
	
	private DPSectionTabManager tabManager;
	/**
	 * Set as a side effect of createTabManager, so it stays null until buildLayout has run.
	 */
	private AttributeEditpanelDPSectionTab attributeTab;
	
	private PanelTypeLabel typeLabel;
	
	public OrganisationSubTotalDPSection() {
		this.generalPanel = new FormPanel(UIText.DE("Allgemein"), true, this);
		this.nameLabel = LNLabel.createCaption(UIText.DE("Name:"));
		this.userDefinedPropertiesCheckBox = new PanelCheckBox(UIText.DE("Name, Symbol, Formatierung und Attribute individuell festlegen"));
		this.calcToPrevSubtotalCheckBox = new PanelCheckBox(UIText.DE("Summe nur bis zur vorherigen Summenzeile berechnen"));
	}

	@Override
	public void initDPSection() {
		// The name, symbol, format and type widgets are created here, not in the constructor,
		// because they need the model and context. They must exist before buildLayout adds them to
		// the panel.
		PanelLocalizableNameDataModel nameModel = new PanelLocalizableNameDataModel(
				this.model, "name",
				AttributableDimensionType.CONSOLIDATIONUNITS);
		this.nameField = new LocalizableNameField((LocalizableFieldModel) nameModel, this.context);
		this.symbolChooser = new SymbolChooser((byte) 3, this.model,
				"symbol");
		this.rowFormatChooser = new RowFormatChooser(this.model, "rowFormatID");
		this.userDefinedPropertiesCheckBox.setModelAndKey(this.getDPSectionModel(),
				"userDefinedProperties");
		// Registered once per initDPSection. The listener field is already set, because instance
		// field initializers run before the constructor body.
		this.model.getPropertyChangeFacade().addPropertyChangeListener("userDefinedProperties", 
				userDefinedPropertiesListener);
		this.typeLabel = PanelTypeLabel.createForElementConfigurationWithURIPath(this.getDetailPanelContext());
		this.typeLabel.setModelAndKey(this.model, "key_type", "oid");
		this.calcToPrevSubtotalCheckBox.setModelAndKey(this.model,
				"calcToPrevSubtotal");
		
		this.buildLayout();
		// Has to follow buildLayout, which creates attributeTab. The tab only becomes usable when
		// asked to and "userDefinedProperties" is true. For example, making the section usable
		// while the flag is false leaves the tab unusable.
		this.attributeTab.setUsableCallback(new Usable.Callback()
		{
			@Override
			public boolean shouldSetUsable(final Usable usable, final boolean newUsable) {
				return newUsable
					&& (boolean) OrganisationSubTotalDPSection.this.model.get("userDefinedProperties");
			}
		});
		this.tabManager.initDPSection(this);
		
		// Applies the flag rules to the fresh widgets before the section is first shown.
		this.updateCheckBoxVisibility();
		this.updateEditableState();

	}
	
	@Override
	public void activate() {
		this.nameField.activate();
		this.tabManager.activate();
		this.typeLabel.activate();
		// Availability may have changed since the last activation, so visibility is checked again.
		// The editable state is not.
		this.updateCheckBoxVisibility();
	}

	@Override
	public void deactivate() {
		// Deactivate internal components.
		this.nameField.deactivate();
		this.tabManager.deactivate();
		this.typeLabel.deactivate();
	}
	
	/**
	 * Shows the "user defined properties" checkbox only if user defined properties are available.
	 */
	private void updateCheckBoxVisibility() {
		// The cast unboxes the value, so the model must hold a non-null Boolean under this key.
		final boolean availableUserDefinedProperties = 
				(boolean) this.model.get("userDefinedPropertiesAvailable");
		this.userDefinedPropertiesCheckBox.setVisible(availableUserDefinedProperties);
	}

	@Override
	@Nullable
	public HelpID getHelpID() {
		final Object typeObject = this.getDPSectionModel().get("key_type");
		HelpID helpID = null;
		
		// Any value that is not a Data, including null, gives no help ID.
		if(!(typeObject instanceof Data)) {
			return null;
		}
		
		// The type value is matched against each state's label. A value that matches none of the
		// three leaves helpID null.
		if(typeObject.equals(OrganisationSubTotalState.DIRECT.getLabel())) {
			helpID = HelpID.create("ConsolidatableSubTotalDPSection");
		} else if(typeObject.equals(OrganisationSubTotalState.REFERENCE.getLabel())) {
			helpID = HelpID.create("ConsolidatableSubTotalDPSection.Reference");
		} else if(typeObject.equals(OrganisationSubTotalState.AUTO.getLabel())) {
			helpID = HelpID.create("ConsolidatableSubTotalDPSection.Automatic");
		}
		
		return helpID;
	}
	
	@Override
	public Class getDPSectionModelClass() {
		return DefaultConsolidationDPSectionModel.class;
	}
	
	// Title stuff.

	@Override
	public DetailPanelTitleComponent[] getTitleComponents() {
		return new DetailPanelTitleComponent[] {
			new ChangeEventDetailPanelTitleComponent(this.context)
		};
	}
	
	@Override
	public Data getTitle() {
		Object title = this.model.get("name");
		if (title instanceof Data) {
			return (Data) title;
		} else {
			// A non-Data name is wrapped as text from its toString, and a missing name becomes
			// Text.NIL.
			return title == null ? Text.NIL : Text.valueOf(title.toString());
		}
	}

	// Usable Methods.
	
	@Override
	public void setUsableComponents(@SuppressWarnings("hiding") boolean isUsable) {
		this.generalPanel.setUsable(isUsable);
		// The tab manager only exists after buildLayout, so this may run before initDPSection.
		if(this.tabManager != null){
			this.tabManager.setUsable(isUsable);
		}

		if(isUsable) {
			// After the blanket change to the general panel, this puts back the rules based on the
			// user-defined-properties flags. It does nothing when the section becomes unusable.
			this.updateEditableState();
		}
	}
	
	@Override
	public boolean shouldSetUsable(Usable usable, boolean isUsable) {
		// The type label is usable exactly when the rest is not. When the panel becomes usable,
		// the label becomes unusable.
		if (usable == this.typeLabel) {
			// The type label gets the opposite usable state.
			return !isUsable;
		}
		return isUsable;
	}
	
	/**
	 * Activates or deactivates the symbol, name, formatting and attribute editors 
	 * depending on state of the "users can define" checkbox. 
	 */
	private void updateEditableState() {		
		final boolean availableUserDefinedProperties = 
			(boolean) this.model.get("userDefinedPropertiesAvailable");
		final boolean userDefinedProperties = 
			(boolean) this.model.get("userDefinedProperties");
		
		// When user-defined properties are available, the name, symbol, format and attribute
		// editors follow the flag, and the calc-to-previous check box is always locked. Otherwise
		// those three editors and the check box are usable, and the attribute tab is left as it
		// is.
		if (availableUserDefinedProperties) {
			
			this.nameField.setUsable(userDefinedProperties);
			this.symbolChooser.setUsable(userDefinedProperties);
			this.rowFormatChooser.setUsable(userDefinedProperties);
			this.calcToPrevSubtotalCheckBox.setUsable(false);
			
			this.attributeTab.setUsable(userDefinedProperties);
			
			// emphasize if selected
			if (userDefinedProperties) {
				// deriveFont(true, false) makes the label bold when the flag is set.
				// deriveFont(false, false) puts back the plain font.
				this.userDefinedPropertiesCheckBox.setFont(
						this.userDefinedPropertiesCheckBox.getLNFont().deriveFont(true, false));
			} else {
				this.userDefinedPropertiesCheckBox.setFont(
						this.userDefinedPropertiesCheckBox.getLNFont().deriveFont(false, false));
			}
		}
		else{
			this.calcToPrevSubtotalCheckBox.setUsable(true);
			this.nameField.setUsable(true);
			this.symbolChooser.setUsable(true);
			this.rowFormatChooser.setUsable(true);
		}
	}
	
	/**
	 * Listens to the model's "userDefinedProperties" attribute
	 * to change the look of the corresponding checkbox and to update the editable state of the editors.
	 */
	private final PropertyChangeListener userDefinedPropertiesListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// The listener is registered for this one property only, but the name is checked again
			// anyway. The new value must be a non-null Boolean.
			if (evt.getPropertyName().equals("userDefinedProperties")) {
				OrganisationSubTotalDPSection.this.updateEditableState();
				if ((boolean) evt.getNewValue()) {
					// Sets the bold or plain font even when user-defined properties are not
					// available, which updateEditableState does not do.
					OrganisationSubTotalDPSection.this.userDefinedPropertiesCheckBox.setFont(
						OrganisationSubTotalDPSection.this.userDefinedPropertiesCheckBox.getLNFont().deriveFont(true, false));
				} else {
					OrganisationSubTotalDPSection.this.userDefinedPropertiesCheckBox.setFont(
						OrganisationSubTotalDPSection.this.userDefinedPropertiesCheckBox.getLNFont().deriveFont(false, false));
				}
			}
		}
	};
	
	// Tabs.
	
	private DPSectionTabManager createTabManager(){
		// Keeps the attribute tab in a field so initDPSection and updateEditableState can reach
		// it. The description tab edits "descriptionMediaDocument" and uses the "name" key.
		this.attributeTab = AttributeEditpanelDPSectionTab.createWithAutoHide(AttributableDimensionType.CONSOLIDATIONUNITS);
		return new DPSectionTabManager(
				this.attributeTab,
				new DPSectionTab[] {
					new DescriptionDPSectionTab("descriptionMediaDocument", "name")
				}
			);
	}

	// Layout.
	
	private void buildLayout(){
		// The tab manager is built first because its UI component is added to the main layout at
		// the end.
		this.tabManager = this.createTabManager();
		this.tabManager.initUI();
		
		// General panel.
		this.generalPanel.add(0, 0, LNLabel.createCaption(UIText.DE("Typ:")), FormPanel.LABEL_WEST);
		this.generalPanel.add(1, 0, this.typeLabel, FormPanel.HORIZONTAL_FILL);
		
		this.generalPanel.add(0, 1, this.nameLabel, FormPanel.LABEL_WEST);
		this.generalPanel.add(1, 1, this.nameField, FormPanel.HORIZONTAL_FILL);
		
		// Shared by the symbol and format sub-layouts so their first columns get the same width.
		// The empty panel in each column 1 takes up the remaining width.
		FormLayout.ColumnWidthController widthController = new FormLayout.ColumnWidthController();
		
		InnerFormPanel symbolPanel = new InnerFormPanel();
		FormLayout symbolLayout = FormLayout.createEmbeddedDefault(symbolPanel);
		symbolLayout.setColumnWidthController(0, widthController);
		symbolLayout.add(0, 0, this.symbolChooser, FormAlignment.HORIZONTAL_FILL);
		symbolLayout.add(1, 0, new InnerFormPanel(), FormPanel.HORIZONTAL_FILL);
		this.generalPanel.add(0, 2, LNLabel.createCaption(UIText.DE("Symbol:")), FormPanel.LABEL_WEST);
		this.generalPanel.add(1, 2, symbolPanel, FormPanel.HORIZONTAL_FILL);
		
		InnerFormPanel formattingPanel = new InnerFormPanel();
		FormLayout formattingLayout = FormLayout.createEmbeddedDefault(formattingPanel);
		formattingLayout.setColumnWidthController(0, widthController);
		formattingLayout.add(0, 0, this.rowFormatChooser, FormPanel.HORIZONTAL_FILL);
		formattingLayout.add(1, 0, new InnerFormPanel(), FormPanel.HORIZONTAL_FILL);
		this.generalPanel.add(0, 3, LNLabel.createCaption(UIText.DE("Formatierung:")), FormPanel.LABEL_WEST);
		this.generalPanel.add(1, 3, formattingPanel, FormPanel.HORIZONTAL_FILL);
		
		// Both check boxes span the two columns, on rows 4 and 5.
		this.generalPanel.add(0, 4, 2, 1, this.userDefinedPropertiesCheckBox, FormPanel.HORIZONTAL_FILL);
		this.generalPanel.add(0, 5, 2, 1, this.calcToPrevSubtotalCheckBox, FormPanel.HORIZONTAL_FILL);
		
		this.generalPanel.addColToFillIfSpaceAvailable(1);
		this.generalPanel.setColToCrunchIfNecessary(1, 20);
		this.generalPanel.setRowToCrunchIfNecessary(this.nameField, 20);
		
		// The string is used as the toggling key for this panel.
		this.generalPanel.enableToggling("BusinessUnitDPSectionGeneralPanel");
		
		// Main panel.
		VerticalFormFlowLayout mainLayout = VerticalFormFlowLayout.createForDetailPanel(this);
		mainLayout.addRow(this.generalPanel);
		mainLayout.addRow(this.tabManager.getUIComponent());
		// Only the tab area may shrink, down to 30, when there is too little height.
		mainLayout.setCrunchableRow(this.tabManager.getUIComponent(), 30);
		
	}
	
}
