/*
 * Detail panel section for a reference to an accounting area or a consolidation accounting area.
 * initDPSection builds a ConsolidatableHierarchyGeneralPanel from a row list and three
 * controllers, then sets up a tab manager with an attribute tab and a description tab. It lays
 * both out vertically and subscribes to userDefinedProperties. activate and setUsableComponents
 * forward to the panel and the tab manager, then set the attribute tab's usability from the
 * model's userDefinedProperties flag. The inner reference controller reads the model's target to
 * give the reference row its label, symbol and hyperlink.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.sarah.client.sections.attribute.AttributeEditpanelDPSectionTab;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.generalpanel.ComponentRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.generalpanel.ConsolidatableHierarchyGeneralPanel;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.generalpanel.PanelContextBuilder;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.generalpanel.controller.ConsolidationHierarchySelectionFieldConfigController;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.generalpanel.controller.PresentationTypeController;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.generalpanel.controller.ReferenceTargetController;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.organisationelement.OrganisationElementSelectionFieldConfig;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.accountingarea.AccountingAreaElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.PresentationType;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AccountingAreaReferenceDPSection extends NonScrollingDPSection
{
    /**
     * Empty subclass whose class getDPSectionModelClass returns; it adds nothing to
     * ConsolidationReferenceDPSectionModel.
     */
    public static class AccountingAreaReferenceDPSectionModel extends ConsolidationReferenceDPSectionModel
    {
    }

    private final ConsolidatableHierarchyGeneralPanel consolidatableHierarchyPanel = new ConsolidatableHierarchyGeneralPanel();
    /**
     * Created in initDPSection, so activate, deactivate and setUsableComponents need that to have
     * run first.
     */
    private DPSectionTabManager tabManager;

    private final ConsolidationQuoteDPSectionTab tabOwner = new ConsolidationQuoteDPSectionTab();
    /**
     * Also assigned in initDPSection; updateAttributeTabUsable would fail on it before then.
     */
    private AttributeEditpanelDPSectionTab attributeTab;

    @Override
    public void initDPSection()
    {
        // The eight rows listed here decide which parts of the general panel appear. The
        // controllers supply presentation types, the selection field configuration and the
        // reference target.
        PanelContextBuilder builder = new PanelContextBuilder()
                .setComponentRows(ComponentRow.TYPE,
                        ComponentRow.REFERENCE,
                        ComponentRow.NAME,
                        ComponentRow.ICON,
                        ComponentRow.FORMAT,
                        ComponentRow.PRESENTATION,
                        ComponentRow.LEP_MEDIA_DOC,
                        ComponentRow.USER_DEFINED_PROPERTIES)
                .setPresentationTypeController(new AccountingAreaPresentationTypeController())
                .setConsolidatableSelectionFieldConfigController(new ConsolidationHierarchySelectionFieldConfigController.Adapter(
                        OrganisationElementSelectionFieldConfig.BUSINESS_UNIT_GROUP_OR_LEGAL_ENTITY_UNFILTERED))
                .setReferenceTargetController(new AccountingAreaReferenceTargetController());

        // model and context come from the base section; the panel is initialised before its form
        // panel type is set.
        consolidatableHierarchyPanel.init(model, context, builder.createPanelContext());
        consolidatableHierarchyPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);

        // The attribute tab works on the consolidation units dimension and is created with auto
        // hide.
        attributeTab = AttributeEditpanelDPSectionTab.createWithAutoHide(AttributableDimensionType.CONSOLIDATIONUNITS);

        tabManager = new DPSectionTabManager(tabOwner, new DPSectionTab[]{ attributeTab, new DescriptionDPSectionTab("descriptionMediaDocument", "name") });
        // Registers the tabs with this section; initUI is only called later, in initLayout.
        tabManager.initDPSection(this);

        initLayout();

        // Registered last, after the layout exists, so each flag change re-applies the attribute
        // tab's usability.
        model.getPropertyChangeFacade().addPropertyChangeListener("userDefinedProperties", userDefinedPropertiesListener);
    }

    @Override
    public void activate()
    {
        consolidatableHierarchyPanel.activate();
        tabManager.activate();
        // Runs after tabManager.activate, so the flag-based value is the last one applied to the
        // attribute tab.
        updateAttributeTabUsable();
    }

    @Override
    public void deactivate()
    {
        consolidatableHierarchyPanel.deactivate();
        tabManager.deactivate();
    }

    @Override
    public Class getDPSectionModelClass()
    {
        return AccountingAreaReferenceDPSectionModel.class;
    }

    @Nullable
    public HelpID getHelpID()
    {
        return HelpID.create("LegalEntityReference");
    }


    @Override
    public void setUsableComponents(boolean enabled)
    {
        consolidatableHierarchyPanel.setUsable(enabled);
        tabManager.setUsable(enabled);
        // The flag is consulted only on enable. Disabling leaves the tab as
        // tabManager.setUsable(false) left it. Enabling narrows the attribute tab to the flag, so
        // a false flag keeps it unusable even though the section is editable.
        if (enabled)
        {
            updateAttributeTabUsable();
        }
        super.setUsableComponents(enabled);
    }

    @Override
    public DetailPanelTitleComponent[] getTitleComponents()
    {
        return new DetailPanelTitleComponent[]{new ChangeEventDetailPanelTitleComponent(context)};
    }

    @Override
    public Data getTitle()
    {
        // A Data name is returned as is and any other object is wrapped from its toString, so the
        // String ABC becomes Text.valueOf("ABC"). A missing name gives Text.NIL.
        Object name = model.get("name");
        if (name instanceof Data)
        {
            return (Data) name;
        }
        return name == null ? Text.NIL : Text.valueOf(name.toString());
    }

    private void updateAttributeTabUsable()
    {
        // Expects userDefinedProperties to hold a Boolean; a null entry would fail when unboxed.
        attributeTab.setUsable(((Boolean) model.get("userDefinedProperties")).booleanValue());
    }

    private void initLayout()
    {
        // initUI runs before the tab component is taken and placed below the hierarchy panel.
        tabManager.initUI();
        VerticalFormFlowLayout fl = VerticalFormFlowLayout.createForDetailPanel(this);
        fl.addRow(consolidatableHierarchyPanel);
        fl.addRow(tabManager.getUIComponent());
    }

    @SuppressWarnings({ "MethodMayBeStatic", "AnonymousInnerClassMayBeStatic" })
    private final class AccountingAreaReferenceTargetController implements ReferenceTargetController
    {
        @Override
        public int getRowCount()
        {
            return 1;
        }

        @Override
        @NotNull
        public UIName getName(int index)
        {
            // The label is chosen by the target's delegate class name: a plain accounting area
            // gets ACCOUNTING_AREA, a consolidation accounting area gets
            // CONSOLIDATION_ACCOUNTING_AREA, and any other class gets UIName.NIL.
            IdentifiableView targetElement = (IdentifiableView) model.get("target");
            if (Util.equals(targetElement.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentAccountingArea"))
            {
                return AccountingAreaElementMetaData.ACCOUNTING_AREA.getLabelNameWithColon();
            }
            if (Util.equals(targetElement.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentConsolidationAccountingArea"))
            {
                return AccountingAreaElementMetaData.CONSOLIDATION_ACCOUNTING_AREA.getLabelNameWithColon();
            }
            return UIName.NIL;
        }

        @Override
        @NotNull
        public Symbol getSymbol(int index)
        {
            // Checks the same two class names as getName, so label and symbol always match;
            // unknown classes give Symbol.NIL.
            IdentifiableView targetElement = (IdentifiableView) model.get("target");
            if (Util.equals(targetElement.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentAccountingArea"))
            {
                return AccountingAreaElementMetaData.ACCOUNTING_AREA.getLabelSymbol();
            }
            if (Util.equals(targetElement.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentConsolidationAccountingArea"))
            {
                return AccountingAreaElementMetaData.CONSOLIDATION_ACCOUNTING_AREA.getLabelSymbol();
            }
            return Symbol.NIL;
        }

        @Override
        @NotNull
        public Data getHyperlinkName(int index)
        {
            // The link text and the object ID both come from the target, so the hyperlink leads to
            // the referenced element.
            return ((IdentifiableView) model.get("target")).toData();
        }

        @Override
        public long getHyperlinkOID(int index)
        {
            return ((IdentifiableView) model.get("target")).getObjectID();
        }

        @Override
        public String getRefreshModelKey()
        {
            // Names the model key that all of these methods read.
            return "target";
        }
    }

    private final PropertyChangeListener userDefinedPropertiesListener = new PropertyChangeListener()
    {
        @Override
        public void propertyChange(PropertyChangeEvent event)
        {
            // Ignores the event's values and re-reads the flag from the model.
            updateAttributeTabUsable();
        }
    };

    private static final class AccountingAreaPresentationTypeController extends PresentationTypeController.Adapter
    {
        @Override
        public PresentationType[] getPresentationTypes()
        {
            // Three presentation choices: none, the primary hierarchy or the individual hierarchy
            // of the accounting area.
            return new PresentationType[]{
                    PresentationType.NONE,
                    PresentationType.ACCOUNTING_AREA_PRIMARY_HIERARCHY,
                    PresentationType.ACCOUNTING_AREA_INDIVIDUAL_HIERARCHY
            };
        }
    }
}
