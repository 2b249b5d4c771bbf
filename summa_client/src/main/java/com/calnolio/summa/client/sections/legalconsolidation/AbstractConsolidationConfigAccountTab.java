/*
 * Abstract tab for a consolidation configuration section of type T, showing a subclass-supplied
 * explorer panel on the left and a detail panel on the right of a split pane. initUI creates both
 * panels, so setUsable, initDPSection, activate and deactivate all depend on it having run first.
 * The model and context always come from the section passed to the constructor. The lifecycle
 * methods are final and forward to both panels, detail panel first.
 */
package com.calnolio.summa.client.sections.legalconsolidation;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.splitpane.LeftRightSplitPane;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

/**
 * Common abstract parent class of tabs which operate on one specified consolidation configuration account type.
 */
public abstract class
AbstractConsolidationConfigAccountTab<T extends ConsolidationConfigDPSection> extends DPSectionTab {
    private final LeftRightSplitPane splitPane = new LeftRightSplitPane();

    /**
     * Null until initUI calls createExplorerPanel.
     */
    private ConsolidationConfigDPSectionExplorerPanel explorerPanel;
    private ConsolidationConfigDPSectionDetailPanel detailPanel;
    private final T section;

    public AbstractConsolidationConfigAccountTab(@NotNull Data title, T section) {
        super(title, true);
        this.section = section;
    }

    @Override
    public void setUsable(boolean usable) {
        super.setUsable(usable);
        // The panels are null before initUI, so this must not be reached earlier.
        explorerPanel.setPanelUsable(usable);
        detailPanel.setUsableComponents(usable);
    }

    public final DPSectionModel getModel() {
        return section.getDPSectionModel();
    }

    public final DetailPanelContext getContext() {
        return section.getDetailPanelContext();
    }

    protected abstract ConsolidationConfigDPSectionExplorerPanel createExplorerPanel();

    @Override
    protected final void initDPSection(final DPSection section) {
        explorerPanel.init();
        detailPanel.init();
    }

    @Override
    protected final void activate() {
        detailPanel.activate();
        explorerPanel.activate();
    }

    @Override
    protected final void deactivate() {
        detailPanel.deactivate();
        explorerPanel.deactivate();
    }

    @Override
    protected final void initUI() {
        explorerPanel = createExplorerPanel();
        // Built on the constructor's section model, which is available because the section is
        // assigned in the constructor.
        detailPanel = new ConsolidationConfigDPSectionDetailPanel(getModel());

        splitPane.setLeftComponent(explorerPanel);
        splitPane.setRightComponent(detailPanel);

        final FormLayout l = getContentPanelLayout();
        // With the fill row and column, the split pane occupies the whole tab.
        l.add(0, 0, splitPane, FormLayout.BOTH_FILL);
        l.addRowToFillIfSpaceAvailable(splitPane);
        l.addColumnToFillIfSpaceAvailable(splitPane);
    }

}
