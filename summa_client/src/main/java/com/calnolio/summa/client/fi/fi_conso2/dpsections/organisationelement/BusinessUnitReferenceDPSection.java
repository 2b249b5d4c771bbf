/*
 * Builds the detail panel for a business unit reference: a general panel at the top and a tab area
 * with the consolidation quote tab first, then attribute and description tabs. `initDPSection`
 * wires everything and must run before `activate`, `deactivate` or `setUsableComponents`, because
 * those use `tabManager` and `attributeTab`, which stay null until then. Whether the attribute tab
 * is usable follows the model's `userDefinedProperties` flag. The flag is applied at init, on
 * every change of that property, whenever the section is made usable, and through a callback that
 * can refuse usable requests. The inner controller fills the reference row with two linked targets
 * read from the model.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.sarah.client.sections.attribute.AttributeEditpanelDPSectionTab;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.generalpanel.ComponentRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.generalpanel.ConsolidatableHierarchyGeneralPanel;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.generalpanel.PanelContextBuilder;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.generalpanel.controller.ReferenceTargetController;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.accountingarea.AccountingAreaElementMetaData;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Detailpanel-Section for BusinessUnit-OrganisationElements
 */
public final class BusinessUnitReferenceDPSection extends NonScrollingDPSection
{
    /**
     * Built in the constructor but empty until `initDPSection` passes it the model, context and
     * panel context.
     */
    private final ConsolidatableHierarchyGeneralPanel generalPanel;
    /**
     * Null until `initDPSection`; the lifecycle methods below dereference it.
     */
    private DPSectionTabManager tabManager;
    /**
     * Kept as a field, unlike the other tabs, because its usability is switched separately from
     * the rest of the section.
     */
    private AttributeEditpanelDPSectionTab attributeTab;

    public BusinessUnitReferenceDPSection()
    {
        generalPanel = new ConsolidatableHierarchyGeneralPanel();
    }

    @Nullable
    public HelpID getHelpID()
    {
        // Key for looking up help; it has to match the registered help ID exactly.
        return HelpID.create("BusinessUnitReferenceDPSection");
    }

    @Override
    public void initDPSection()
    {
        // Chooses which shared general-panel rows this section shows; the reference row gets its
        // content from `BusinessUnitReferenceController`.
        PanelContextBuilder panelContextBuilder = new PanelContextBuilder()
                .setComponentRows(
                        ComponentRow.TYPE,
                        ComponentRow.REFERENCE,
                        ComponentRow.NAME,
                        ComponentRow.ICON,
                        ComponentRow.FORMAT,
                        ComponentRow.LEP_MEDIA_DOC,
                        ComponentRow.USER_DEFINED_PROPERTIES)
                .setReferenceTargetController(new BusinessUnitReferenceController());
        // `model` and `context` are inherited from the section base class; the panel must be
        // initialised before `buildLayout` adds it as a row.
        generalPanel.init(model, context, panelContextBuilder.createPanelContext());

        // Attribute tab for the consolidation-units dimension, created with the auto-hide option.
        attributeTab = AttributeEditpanelDPSectionTab.createWithAutoHide(AttributableDimensionType.CONSOLIDATIONUNITS);
        // The first argument is the consolidation quote tab; the array holds the attribute and
        // description tabs.
        tabManager = new DPSectionTabManager(
                new ConsolidationQuoteDPSectionTab(),
                new DPSectionTab[]{
                        attributeTab,
                        new DescriptionDPSectionTab("descriptionMediaDocument", "name"),
                }
        );
        // Registers the tabs with this section; `buildLayout` then calls `initUI`, so this call
        // must come first.
        tabManager.initDPSection(this);

        // Attributes are only usable if the model allows user defined properties
        attributeTab.setUsableCallback(new Usable.Callback()
        {
            @Override
            public boolean shouldSetUsable(Usable usable, boolean usable1)
            {
                // Refuses usable requests while the flag is off: a request of true with the flag
                // false gives false, and a request of false always gives false. The flag must be a
                // non-null Boolean, or unboxing throws.
                return usable1 && (Boolean) BusinessUnitReferenceDPSection.this.model.get("userDefinedProperties");
            }
        });

        buildLayout();

        // Re-applies the flag on every change, so the attribute tab follows edits without the
        // section being rebuilt.
        model.getPropertyChangeFacade().addPropertyChangeListener(
                "userDefinedProperties",
                userDefinedPropertiesListener
        );
        updateAttributeUsable();  // ensure correct state on first pass
    }

    @Override
    public void activate()
    {
        // The general panel is activated before the tabs, and `deactivate` keeps the same order.
        generalPanel.activate();
        tabManager.activate();
    }

    @Override
    public void deactivate()
    {
        generalPanel.deactivate();
        tabManager.deactivate();
    }

    public Class getDPSectionModelClass()
    {
        return BusinessUnitReferenceDPSectionModel.class;
    }

    @Override
    public void setUsableComponents(boolean usable)
    {
        generalPanel.setUsable(usable);

        // Passes the section-wide flag to every tab, including the attribute tab.
        tabManager.setUsable(usable);
        if (usable)
        {
            // Runs only when enabling. After the tab manager call, it narrows the attribute tab
            // back to `userDefinedProperties`; disabling needs no such step.
            updateAttributeUsable();
        }

        super.setUsableComponents(usable);
    }

    public DetailPanelTitleComponent[] getTitleComponents()
    {
        return new DetailPanelTitleComponent[]{
                new ChangeEventDetailPanelTitleComponent(context)
        };
    }

    @Override
    public Data getTitle()
    {
        // A `Data` name is returned as it is, null gives `Text.NIL`, and any other object is
        // converted from its `toString`; for example, the String "Sales" becomes
        // `Text.valueOf("Sales")`.
        Object name = model.get("name");
        if (name instanceof Data)
        {
            return (Data) name;
        }
        return name == null ? Text.NIL : Text.valueOf(name.toString());
    }


    private void updateAttributeUsable()
    {
        // Needs `userDefinedProperties` to hold a non-null Boolean, since the cast unboxes it.
        attributeTab.setUsable((Boolean) model.get("userDefinedProperties"));
    }

    private void buildLayout()
    {
        // `initUI` must come before `getUIComponent`, which supplies the second row.
        tabManager.initUI();
        VerticalFormFlowLayout layout = VerticalFormFlowLayout.createForDetailPanel(this);
        layout.addRow(generalPanel);
        layout.addRow(tabManager.getUIComponent());
    }

    /**
     * Adds nothing of its own; the write mode and the please-wait behaviour come from
     * `ConsolidationReferenceDPSectionModel`.
     */
    public static class BusinessUnitReferenceDPSectionModel extends ConsolidationReferenceDPSectionModel
    {
    }

    /**
     * Java runs field initialisers before the constructor body, so this listener already exists
     * when `initDPSection` registers it.
     */
    private final PropertyChangeListener userDefinedPropertiesListener = new PropertyChangeListener()
    {
        @Override
        public void propertyChange(PropertyChangeEvent event)
        {
            updateAttributeUsable();
        }
    };

    /**
     * An inner class so that it can read the enclosing section's model. Index 0 describes the
     * accounting area, and any other index describes the business unit.
     */
    private final class BusinessUnitReferenceController implements ReferenceTargetController
    {
        @Override
        public int getRowCount()
        {
            // Fixed at two rows; indexes 0 and 1 are the only ones the methods below tell apart.
            return 2; // accounting area + business unit
        }

        @Override
        @NotNull
        public UIName getName(int index)
        {
            // Index 0 gives the accounting-area label, and every other index gives the
            // business-unit label.
            return index == 0 ? AccountingAreaElementMetaData.ACCOUNTING_AREA.getLabelNameWithColon() : AccountingAreaElementMetaData.BUSINESS_UNIT.getLabelNameWithColon();
        }

        @Override
        @NotNull
        public Symbol getSymbol(int index)
        {
            return index == 0 ? AccountingAreaElementMetaData.ACCOUNTING_AREA.getLabelSymbol() : AccountingAreaElementMetaData.BUSINESS_UNIT.getLabelSymbol();
        }

        @Override
        @NotNull
        public Data getHyperlinkName(int index)
        {
            if (index == 0)
            {
                // The model values `financialArea` (index 0) and `target` (other indexes) must be
                // non-null `IdentifiableView`s, or the cast and the call fail.
                return ((IdentifiableView) BusinessUnitReferenceDPSection.this.model.get("financialArea")).toData();
            }
            return ((IdentifiableView) BusinessUnitReferenceDPSection.this.model.get("target")).toData();
        }

        @Override
        public long getHyperlinkOID(int index)
        {
            // Uses the same index-to-key pairing as `getHyperlinkName`, so each link name matches
            // its object ID.
            return index == 0 ? ((IdentifiableView) BusinessUnitReferenceDPSection.this.model.get("financialArea")).getObjectID() : ((IdentifiableView) BusinessUnitReferenceDPSection.this.model.get("target")).getObjectID();
        }

        @Override
        public String getRefreshModelKey()
        {
            // Names `target`, the same model key that the business-unit link is read from.
            return "target";
        }
    }
}
