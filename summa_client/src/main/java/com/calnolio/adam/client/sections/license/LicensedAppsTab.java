/*
 * Detail-panel tab showing a list editor for the section model's "licensedApps" list.
 * initDPSection creates the StandardAppListEditorModel and hands it to the editor, so it must run
 * before activate or deactivate, which only switch that model on and off. initUI places the editor
 * so it fills the tab.
 */
package com.calnolio.adam.client.sections.license;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.listeditor.ListEditor;

import ln.base_data.i18n.UIText;

public class LicensedAppsTab extends DPSectionTab {

    private ListEditor listEditor = new ListEditor();
    private StandardAppListEditorModel appListModel;
    private DPSectionModel sectionModel;


	public LicensedAppsTab() {
        super(UIText.DE("Lizenzierte Standard-Apps"));
    }


    @Override
    protected void initDPSection(DPSection section) {
        sectionModel = section.getDPSectionModel();
        appListModel = new StandardAppListEditorModel(
                section.getDetailPanelContext(), sectionModel, "licensedApps");
        listEditor.setModel(appListModel);
    }


    @Override
    protected void activate() {
        // Fails with a null model if initDPSection has not run.
        appListModel.activate();
    }


    @Override
    protected void deactivate() {
        appListModel.deactivate();
    }


    @Override
    protected void initUI() {
        add(0, 0, listEditor, FormAlignment.BOTH_FILL);
    }

}
