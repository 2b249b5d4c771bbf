/*
 * Builds the shared detail panel section for consolidatable elements: a general panel of rows
 * above a tab manager, laid out in a vertical form. Subclasses supply the rows and the tab
 * manager, and initDPSection is the only place that asks for them, initializes them and lays them
 * out. activate, deactivate and setUsableComponents pass on to both parts, and the general panel
 * is also gated by the model's isFolderGeneralPropertiesEditable flag. The title comes from the
 * model's name value.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.base;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.AbstractGeneralPanelRow;

import java.util.Arrays;

import ln.base_data.Data;
import ln.base_data.text.Text;

import org.jetbrains.annotations.Nullable;

/**
 * Base class for DPSections of consolidatable elements.
 */
public abstract class AbstractConsolidatableElementDPSection extends NonScrollingDPSection
        implements Usable.Callback {

    /**
     * Created with the section, but it only gets its rows, model and context in initDPSection.
     */
    private final GeneralPanel generalPanel = new GeneralPanel();
    /**
     * Null until initDPSection runs, so activate, deactivate and setUsableComponents must not be
     * called before it.
     */
    private DPSectionTabManager tabManager;

    @Override
    public void initDPSection() {
        generalPanel.init(model, context, Arrays.asList(createConsolidatableRows()));

        // The tab manager has to exist before layoutPanels, which calls its initUI and adds its UI
        // component.
        tabManager = createDPSectionTabManager();
        tabManager.initDPSection(this);

        layoutPanels();
    }

    @Override
    public void activate() {
        generalPanel.activate();
        tabManager.activate();
    }

    @Override
    public void deactivate() {
        generalPanel.deactivate();
        tabManager.deactivate();
    }

    @Override
    public void setUsableComponents(final boolean usable) {
        // The general panel stays unusable when the model flag is false, even if the section is
        // usable. The model must hold a Boolean under this key, because unboxing a missing value
        // throws a NullPointerException.
        generalPanel.setUsable(usable && (Boolean) model.get("isFolderGeneralPropertiesEditable"));

        tabManager.setUsable(usable);

        super.setUsableComponents(usable);
    }

    /**
     * Creates the general panel rows; called from {@link #initDPSection()}.
     */
    protected abstract AbstractGeneralPanelRow[] createConsolidatableRows();

    /**
     * Creates the tab manager; called from {@link #initDPSection()}.
     */
    protected abstract DPSectionTabManager createDPSectionTabManager();

    /**
     * Creates a {@link DescriptionDPSectionTab} for the description property with the name property
     * as 'default contents' of the tab.
     */
    protected final DescriptionDPSectionTab createDescriptionTab() {
        return new DescriptionDPSectionTab("descriptionMediaDocument", "name");
    }

    public final DetailPanelTitleComponent[] getTitleComponents() {
        return new DetailPanelTitleComponent[]{
                new ChangeEventDetailPanelTitleComponent(context)
        };
    }

    @Override
    public final Data getTitle() {
        // A Data value is returned as is, and null becomes Text.NIL. Anything else is wrapped by
        // its string form, so a String "Group A" yields Text.valueOf("Group A").
        Object name = model.get("name");
        if (name instanceof Data) {
            return (Data) name;
        } else if (name == null) {
            return Text.NIL;
        } else {
            return Text.valueOf(name.toString());
        }
    }

    @Nullable
    public abstract HelpID getHelpID();

    @Override
    public boolean shouldSetUsable(Usable child, boolean usable) {
        // Hands the requested state through unchanged for every child.
        return usable;
    }

    private void layoutPanels() {
        // initUI runs before the tab manager's component is added as the second row, below the
        // general panel.
        tabManager.initUI();

        VerticalFormFlowLayout layout = VerticalFormFlowLayout.createForDetailPanel(this);

        generalPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);
        layout.addRow(generalPanel);
        layout.addRow(tabManager.getUIComponent());
    }
}
