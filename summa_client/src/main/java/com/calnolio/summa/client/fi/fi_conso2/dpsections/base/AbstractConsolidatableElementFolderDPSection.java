/*
 * Specializes the consolidatable element section for folders, with four general rows (type, name,
 * icon, format). Its tab manager holds a folder elements report tab plus attribute and description
 * tabs. The icon and format rows share one visibility controller that reads the model's
 * isFolderGeneralPropertiesEditable flag. The report tab is made unusable after each usability
 * change, and the attribute tab is hidden on activation for folders flagged to disable attributes.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.base;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.sarah.client.sections.attribute.AttributeEditpanelDPSectionTab;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.AbstractGeneralPanelRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.FormatRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.IconRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.NameRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.TypeRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.VisibilityRowController;

import org.jetbrains.annotations.Nullable;

/**
 * Base class for DPSections of consolidatable element folders.
 */
public abstract class AbstractConsolidatableElementFolderDPSection
        extends AbstractConsolidatableElementDPSection {

    private final FolderElementsReportDPSectionTab elementsReportTab = FolderElementsReportDPSectionTab.createDefault();
    private final AttributeEditpanelDPSectionTab attributeTab = AttributeEditpanelDPSectionTab
            .createWithAutoHide(AttributableDimensionType.CONSOLIDATIONUNITS);

    private final IconRow iconRow = new IconRow();
    private final FormatRow formatRow = new FormatRow();

    /**
     * The method reference reads the flag each time the controller is asked, not once at
     * construction.
     */
    private final VisibilityRowController visibilityController = this::isGeneralPropertiesEditable;

    @Nullable
    @Override
    public abstract HelpID getHelpID();

    @Override
    public void setUsableComponents(boolean usable) {
        super.setUsableComponents(usable);
        // Runs after super, so whatever the tab manager's pass set, the report tab ends up
        // unusable.
        elementsReportTab.setUsable(false);
    }

    @Override
    public void activate() {
        super.activate();
        // Only narrows visibility and runs after super.activate. A hidden tab stays hidden, and a
        // shown tab is hidden when the folder has isFolderWithDisableAttributes set.
        attributeTab.setShow(attributeTab.isShow() && !(Boolean) model.get("isFolderWithDisableAttributes"));
    }

    @Override
    protected AbstractGeneralPanelRow[] createConsolidatableRows() {
        return new AbstractGeneralPanelRow[]{
                new TypeRow(getDetailPanelContext()),
                new NameRow(createSingleNameFieldController(), AttributableDimensionType.CONSOLIDATIONUNITS),
                iconRow.setVisibilityRowController(visibilityController),
                formatRow.setVisibilityRowController(visibilityController)
        };
    }

    /**
     * Returns the controller for the name field of the {@link NameRow}; none by default.
     */
    protected NameRow.SingleNameFieldController createSingleNameFieldController() {
        // Subclasses override this to give the NameRow a controller; by default the row receives
        // null.
        return null;
    }

    @Override
    protected DPSectionTabManager createDPSectionTabManager() {
        // The report tab is passed on its own, apart from the array holding the attribute and
        // description tabs.
        return new DPSectionTabManager(elementsReportTab, new DPSectionTab[]{
                attributeTab,
                createDescriptionTab()
        });
    }

    private boolean isGeneralPropertiesEditable() {
        return (Boolean) model.get("isFolderGeneralPropertiesEditable");
    }
}
