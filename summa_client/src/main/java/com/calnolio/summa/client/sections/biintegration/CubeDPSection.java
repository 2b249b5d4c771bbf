/*
 * Builds and drives the detail panel for a BI integration cube: a collapsible general form with
 * type, name and short description, followed by a tab area. The constructor lays out the form and
 * creates the tab manager, so the manager exists before the framework calls initDPSection,
 * activate, deactivate or setUsableComponents, each of which forwards to it after handling the
 * form. initDPSection binds the three fields to the section model by key, and the panel title is
 * read from the model's name entry.
 */
package com.calnolio.summa.client.sections.biintegration;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.panelwidgets.PanelStringField;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.Text;

import org.jetbrains.annotations.Nullable;

/**
 * Detail panel section of a BI integration cube.
 */
public class CubeDPSection extends NonScrollingDPSection
{
	// general panel    
    private final FormPanel generalPanel = new FormPanel(UIText.DE("Allgemein"), true);
    // type
    private final PanelTypeLabel typeLabel = PanelTypeLabel.createForElementConfiguration();
    // name
    private final LNLabel nameLabel = LNLabel.createCaption(UIText.DE("Name:"));
    private final PanelDataField nameField = new PanelDataField(context, Name.TYPE);
    // short description
    private final LNLabel descriptionLabel = LNLabel.createCaption(UIText.DE("Kurzbeschreibung:"));
    private final PanelStringField shortDescriptionField = new PanelStringField();

    // further tabs
    private DPSectionTabManager tabManager;

    public CubeDPSection()
    {
        initLayout();
    }

    /**
	 * Returns the ID of the help page.
	 *
     * @return ID of the help page
     */
	@Nullable
	public HelpID getHelpID()
    {
        return HelpID.create("CubeDPSection");
    }

    /**
     * get name
     */
    @Override
    public Data getTitle()
    {
        // A multi-language name is already Data and is returned as is; any other object becomes
        // text through toString, and a missing name yields Text.NIL rather than null.
        Object name = model.get("name");
        if (name instanceof Data) {
            // name might be multi-language
            return (Data)name;
        }
        else {
            return name == null ? Text.NIL : Text.valueOf(name.toString());
        }
    }

	/**
	 * get model class
	 */
    public Class getDPSectionModelClass()
    {
        return BIDPSectionModel.class;
    }

	/**
	 * Binds the fields to the model and initializes the further tabs.
	 */
    @Override
    public void initDPSection()
    {
        // general
        typeLabel.setModelAndKey(model, "type", "keyOID");
        nameField.setModelAndKey(model, "name");
        shortDescriptionField.setModelAndKey(model, "shortDescription");
        
        // further tabs
        tabManager.initDPSection(this);
    }

    @Override
    public void deactivate()
    {
    	// The superclass is deactivated before the tabs; activate below keeps the same order,
    	// superclass first and tabs second.
    	super.deactivate();
    	
        // further tabs
        tabManager.deactivate();
    }

	@Override
    public void activate()
    {
        super.activate();

        // further tabs
        tabManager.activate();
    }

	/**
	 * Sets the usability of all the components of this detail panel.
	 */
	@Override
    public void setUsableComponents(boolean isUsable)
    {
    	// The general form and the tab area are switched together, so both halves of the section
    	// share one editing state.
    	generalPanel.setUsable(isUsable);
    	
        // further tabs
    	tabManager.setUsable(isUsable);
    }

    public DetailPanelTitleComponent[] getTitleComponents()
    {
        // A single title component is returned, and it is built fresh from the section's context
        // on every call.
        DetailPanelTitleComponent[] components = new DetailPanelTitleComponent[1];
        components[0] = new ChangeEventDetailPanelTitleComponent(context);
        return components;
    }

    ClarkAppFrameViewConfig getViewConfig()
    {
        // The cast succeeds only when the context's view configuration is a
        // ClarkAppFrameViewConfig; any other configuration throws a ClassCastException here.
        return (ClarkAppFrameViewConfig)context.getAppFrameViewConfig();
    }

    private void initLayout()
    {
        // general
        generalPanel.add(0, 0, LNLabel.createCaption(UIText.DE("Typ:")));
        // Column 0 holds the captions and column 1 the value widgets, with one row each for type,
        // name and short description.
        generalPanel.add(1, 0, typeLabel, FormPanel.HORIZONTAL_FILL);
        generalPanel.add(0, 1, nameLabel, FormPanel.LABEL_WEST);
        generalPanel.add(1, 1, nameField, FormPanel.HORIZONTAL_FILL);
        generalPanel.add(0, 2, descriptionLabel, FormPanel.LABEL_WEST);
        generalPanel.add(1, 2, shortDescriptionField, FormPanel.HORIZONTAL_FILL);
        generalPanel.addColToFillIfSpaceAvailable(nameField);
        generalPanel.enableToggling("cubeGeneralPanel");
        generalPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);

        // layout
        VerticalFormFlowLayout pageLayout = VerticalFormFlowLayout.createForDetailPanel(this);
        pageLayout.addRow(generalPanel);

        // cube tabs
        tabManager = new DPSectionTabManager(new CubeDimensionDPSectionTab(),
        new DPSectionTab[] {
            new DescriptionDPSectionTab("description", "name")
        });
        // The manager is built from a cube-dimension tab and an array holding one description tab,
        // which is given the description and name keys. Its UI is initialised before its component
        // is added as the second page row, below the general form.
        tabManager.initUI();

        pageLayout.addRow(tabManager.getUIComponent());
    }
}
