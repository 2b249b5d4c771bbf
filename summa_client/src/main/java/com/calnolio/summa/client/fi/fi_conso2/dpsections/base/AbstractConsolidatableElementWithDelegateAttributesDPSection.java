/*
 * Adds an attribute edit tab for a dimension type chosen by the subclass, with its usability
 * following the model's userDefinedProperties flag. The tab is built before the base
 * initialization so that subclasses can hand it to their tab manager through getAttributePanelTab.
 * After that, a property listener keeps its usable state in step with the flag.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.base;

import com.calnolio.sarah.client.sections.attribute.AttributeEditpanelDPSectionTab;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;

import java.beans.PropertyChangeListener;

/**
 * Base class for DPSections of consolidatable elements with delegate attributes.
 */
public abstract class AbstractConsolidatableElementWithDelegateAttributesDPSection
        extends AbstractConsolidatableElementDPSection {

    private AttributeEditpanelDPSectionTab attributeTab;

    private final PropertyChangeListener userPropertyListener
            = event -> updateAttributeUsable();

    @Override
    public void initDPSection() {
        // Must be set before super.initDPSection, which calls createDPSectionTabManager; until
        // then getAttributePanelTab returns null.
        attributeTab = AttributeEditpanelDPSectionTab
                .createWithAutoHide(getAttributableDimensionType());
        // The tab counts as usable only when usability is requested and the model's
        // userDefinedProperties flag is true.
        attributeTab.setUsableCallback((dpSectionTab, usable)
                -> usable && (Boolean) model.get("userDefinedProperties"));

        super.initDPSection();

        // Registered after the base initialization; each later change of the flag is re-applied to
        // the tab.
        model.getPropertyChangeFacade()
                .addPropertyChangeListener("userDefinedProperties", userPropertyListener);
    }

    @Override
    public void setUsableComponents(boolean usable) {
        // Only a usable section re-reads the flag here; otherwise the base pass alone decides.
        if (usable) {
            updateAttributeUsable();
        }

        super.setUsableComponents(usable);
    }

    /**
     * Returns the dimension type whose attributes the attribute tab edits.
     */
    protected abstract AttributableDimensionType getAttributableDimensionType();

    /**
     * Returns the attribute tab.
     */
    protected final AttributeEditpanelDPSectionTab getAttributePanelTab() {
        return attributeTab;
    }

    private void updateAttributeUsable() {
        attributeTab.setUsable((Boolean) model.get("userDefinedProperties"));
    }
}
