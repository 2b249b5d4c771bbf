/*
 * Base detail panel section for an ETL process, with a collapsible general panel above a tab
 * manager. The general panel shows the type, the data origin and an editable name. The first tab
 * is supplied by the subclass through getConfigurationTab, followed by a warehouse database tab, a
 * usages tab and a description tab. initDPSection binds the general widgets to the model, derives
 * the origin text from the node class name stored there, builds the layout and then passes the
 * section to the tab manager.
 */
package com.calnolio.summa.client.etl.fsa;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.sarah.client.misc.UsagesTab;
import com.calnolio.summa.shared.etl.fsa.ETLProcessType;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

import static ln.base_data.i18n.UIText.DE;

/**
 * Detail panel section for ETL processes.
 *
 */
public abstract class ETLProcessDPSection extends NonScrollingDPSection implements Usable.Callback {

    /**
     * Called once while the tab manager is built, so the subclass must have the tab ready by the
     * time initDPSection runs.
     */
    protected abstract DPSectionTab getConfigurationTab();

    /**
     * Cell type for the data type.
     */
    public static final LNTableCellType DATA_TYPE_CELLTYPE = new LNTableCellType("DataType");

    /**
     * The tabs and their components:
     */
    //general panel
    private final FormPanel generalFormPanel = new FormPanel(DE("Allgemein"), true);

    /**
     * Assigned in buildGeneralPanel, so it stays null until initDPSection has run; activate,
     * deactivate and setUsableComponents all depend on it.
     */
    private DPSectionTabManager tabManager;

    //general panel
    private final LNLabel typeCaption = LNLabel.createCaption(DE("Typ:"));
    private final PanelTypeLabel typeLabel = PanelTypeLabel.createForElementConfiguration();
    private final LNLabel sourceCaption = LNLabel.createCaption(DE("Herkunft der Daten:"));
    private final LNLabel sourceText = LNLabel.createEmptyText();
    private final LNLabel nameCaption = LNLabel.createCaption(DE("Name:"));
    /**
     * Edits the model value under name, bound in initDPSection.
     */
    private final PanelDataField nameField = new PanelDataField(context, Name.TYPE);




    @Override
    public void setUsableComponents(boolean usable) {
        // Usability is applied to the general panel and passed on to the tabs through the tab
        // manager.
        this.generalFormPanel.setUsable(usable);

        this.tabManager.setUsable(usable);

    }

    @Override
    public boolean shouldSetUsable(Usable usable, boolean b) {
        return false;
    }

    @Override
    public void activate() {
        this.tabManager.activate();
    }

    @Override
    public void deactivate() {
        this.tabManager.deactivate();
    }


        @Override
    public Data getTitle() {
        // Follows the name value in the model: a Data is returned as is, null gives Text.NIL, and
        // anything else is turned into Text through toString.
        Object probeModel = model.get("name");
        if (probeModel instanceof Data) {
            return (Data) probeModel;
        }
        return probeModel == null ? (Data) Text.NIL : Text.valueOf(probeModel.toString());
    }

    @Override
    public void initDPSection() {
        // Bindings are set before buildGeneralPanel adds the widgets, and the tab manager is
        // initialised last because buildGeneralPanel creates it.
        nameField.setModelAndKey(model, "name");
        // Reads key_type and oid, which ETLProcessDPSectionModel.loadData puts into the model.
        typeLabel.setModelAndKey(model, "key_type", "oid");
        sourceText.setText(getProcessTypeDescription());
        buildGeneralPanel();

        tabManager.initDPSection(this);
    }

    @Override
    public DetailPanelTitleComponent[] getTitleComponents() {
        return new DetailPanelTitleComponent[] {new ChangeEventDetailPanelTitleComponent(context)};
    }

    private void buildGeneralPanel() {
            generalFormPanel.enableToggling("generalPanel");
            generalFormPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);
            generalFormPanel.add(0, 0, typeCaption, FormPanel.LABEL_WEST);
            generalFormPanel.add(1, 0, 2, 1, typeLabel, FormPanel.HORIZONTAL_FILL);
            generalFormPanel.add(0, 1, sourceCaption, FormPanel.LABEL_WEST);
            generalFormPanel.add(1, 1, 2, 1, sourceText, FormPanel.HORIZONTAL_FILL);
            generalFormPanel.add(0, 2, nameCaption, FormPanel.LABEL_WEST);
            generalFormPanel.add(1, 2, 2, 1, nameField, FormPanel.HORIZONTAL_FILL);
            generalFormPanel.addColToFillIfSpaceAvailable(typeLabel);

            // The subclass's configuration tab is passed separately, followed by the database,
            // usages and description tabs; the description tab works on the description and name
            // keys.
            tabManager = new DPSectionTabManager(this.getConfigurationTab(), new DPSectionTab[] {new FWHDatabaseTab(context), new UsagesTab(),
                    new DescriptionDPSectionTab("description", "name")});
            tabManager.initUI();

            VerticalFormFlowLayout layout = VerticalFormFlowLayout.createForDetailPanel(this);
            layout.addRow(generalFormPanel);

            layout.addRow(tabManager.getUIComponent());
            layout.setCrunchableRow(tabManager.getUIComponent(), 0);
    }

    @NotNull
    private UIText getProcessTypeDescription() {
        // Expects the delegate class name stored under etlProcessNodes by
        // ETLProcessDPSectionModel.loadData. The DOM node class maps to the DOM import description
        // and the app node class to the program import description; any other value throws
        // IllegalStateException.
        Object o = getDPSectionModel().get("etlProcessNodes");
        if (o.equals("com.calnolio.summa.database.etl.fsa.DOMETLProcessNode")) {
            return ETLProcessType.DOM_ETL_IMPORT_PROCESS.getDescription();
        }
        if (o.equals("com.calnolio.summa.database.etl.fsa.AppETLProcessNode")) {
            return ETLProcessType.PROGRAM_ETL_IMPORT_PROCESS.getDescription();
        }

        throw new IllegalStateException("snh: model should contain either a script or a program node in a form of String!");
    }

}
