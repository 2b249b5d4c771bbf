/*
 * Detail-panel tab holding one configuration panel that edits the model's "programContainers"
 * list, which is limited to the financial warehouse import wizard deployment class. The layout is
 * built in initDPSection; initUI, activate and deactivate do nothing.
 */
package com.calnolio.summa.client.etl.fsa;

import com.calnolio.common.ide.apps.AppDeploymentClass;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.summa.client.widgets.AppsListEditorModel;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * This DP section tab provides the possibility to the user to configure ETL process nodes.
 */
public class ProgramETLProcessNodeConfigurationDPSectionTab extends DPSectionTab {

    /**
     * Constructs the DPSectionTab.
     */
    public ProgramETLProcessNodeConfigurationDPSectionTab() {
        super(true, Text.NIL);
        setFormPanelType(FormPanel.FormPanelType.SUB_FORM_PANEL);
    }

    @Override
    @NotNull
    public Data getTitle() {
        return UIText.DE("Konfiguration");
    }

    protected void initDPSection(DPSection dpSection) {

        // Edits "programContainers", the same property whose blueprint ids the section model locks
        // on commit.
        ConfigurationTab configurationTab =
                new ConfigurationTab(dpSection, new AppsListEditorModel(dpSection.getDPSectionModel(),
                        "programContainers", AppDeploymentClass.FINANCIAL_WAREHOUSE_IMPORT_WIZARD),
                        ConfigurationTab.LabelMode.PROGRAM);
        getContentPanelLayout().add(0, 0, configurationTab, BOTH_FILL);
        addRowToFillIfSpaceAvailable(0);
        addColToFillIfSpaceAvailable(0);
    }

    /**
     * Nothing to rebuild on activation, since this tab holds no dashboards.
     */
    protected void activate() {
    }

    protected void deactivate() {
    }

	@Override
	protected void initUI() {
	}
}
