package com.calnolio.summa.client.sections.position.properties;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.context.EDSContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;

import ln.base_data.Data;
import ln.ui_x.XWindow;

import org.jetbrains.annotations.NotNull;

/**
 * Abstract class containing some global functionality for the
 * individual tabs.
 */
public abstract class ValueHolderPropertyDPSectionTab extends DPSectionTab {

    private DPSectionModel sectionModel;
    private DetailPanelContext context;

    /**
     * Creates a new tab.
     *
     * @param title Title of the tab
     */
    public ValueHolderPropertyDPSectionTab(@NotNull Data title) {
        super(title);
    }

    /**
     * Packs the window if we are not in EDS.
     */
    public void pack() {
        if (!(this.context instanceof EDSContext)) {
            XWindow window = this.context.getXWindow();
            window.pack();
            window.ensureVisibility();
        }
    }

    /**
     * Sets the context and model.
     *
     * @param section {@inheritDoc}
     */
    protected void initDPSection(DPSection section) {
        this.sectionModel = section.getDPSectionModel();
        this.context = this.sectionModel.getContext();
    }

    protected DPSectionModel getModel() {
        return this.sectionModel;
    }

    protected DetailPanelContext getContext() {
        return this.context;
    }

    /**
     * True only for a PositionPropertiesDPSectionModel that is creating. Any other model is never
     * in create mode.
     */
    boolean isCreateMode() {
        return this.sectionModel instanceof PositionPropertiesDPSectionModel &&
                ((FolderPropertiesDPSectionModel) this.sectionModel).isCreating();
    }

}
