/*
 * Base detail-panel section for script nodes that stacks a general panel above a tab area whose
 * tabs each subclass chooses. The layout is built in the constructor. initDPSection then sets up
 * the tabs before the general panel is bound to the section model. Usability is forwarded to both
 * parts, while activation and deactivation reach the tabs after the superclass has handled them.
 */
package com.calnolio.summa.client.sections.script.dpsections;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.summa.client.sections.script.panels.ScriptGeneralPanel;

import org.jetbrains.annotations.Nullable;

abstract class AbstractScriptDPSection extends NonScrollingDPSection {

    private final ScriptGeneralPanel generalPanel = new ScriptGeneralPanel();
    /**
     * createDPSectionTabManager runs while this field is initialized, which is before any subclass
     * field or constructor body. The implementations shown only create new tabs and use no
     * subclass state.
     */
    private final DPSectionTabManager tabManager = createDPSectionTabManager();

    public AbstractScriptDPSection() {
        initLayout();
    }

    abstract DPSectionTabManager createDPSectionTabManager();

    @Override
    public Class<?> getDPSectionModelClass() {
        return ScriptDPSectionModel.class;
    }

    @Override
    public void initDPSection() {
        super.initDPSection();
        tabManager.initDPSection(this);
        generalPanel.initGeneralPanel(getDPSectionModel());
    }

    @Override
    public void setUsableComponents(boolean usable) {
        generalPanel.setUsable(usable);
        tabManager.setUsable(usable);
    }

    @Override
    public void activate() {
        super.activate();
        tabManager.activate();
    }

    @Override
    public void deactivate() {
        super.deactivate();
        tabManager.deactivate();
    }

    @Nullable
    @Override
    public abstract HelpID getHelpID();

    @Override
    public DetailPanelTitleComponent[] getTitleComponents() {
        // A new title component array is built on every call.
        return new DetailPanelTitleComponent[]{new ChangeEventDetailPanelTitleComponent(context)};
    }

    private void initLayout() {
        // The tab UI must be initialized before getUIComponent is read for the second row below.
        tabManager.initUI();

        final VerticalFormFlowLayout layout = VerticalFormFlowLayout.createForDetailPanel(this);

        generalPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);
        layout.addRow(generalPanel);

        layout.addRow(tabManager.getUIComponent());
    }
}
