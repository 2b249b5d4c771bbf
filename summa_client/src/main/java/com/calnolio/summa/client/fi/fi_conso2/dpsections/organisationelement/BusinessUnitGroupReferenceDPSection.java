/*
 * Builds a detail panel section for a referencing element: a general panel with type, reference,
 * name, icon, format, presentation, media document and user-defined property rows above a tab
 * area. The tab area holds a quote tab, an attribute tab and a description tab. Two inner
 * controllers feed the general panel: one supplies two hyperlink rows, to the model's
 * financialArea and to its target, and the other supplies the allowed presentation types. The
 * attribute tab's usable state follows the model's userDefinedProperties flag. A change listener
 * registered in initDPSection and the checks in setUsableComponents keep it in step.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.help.HelpID;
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

import java.beans.PropertyChangeListener;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BusinessUnitGroupReferenceDPSection extends NonScrollingDPSection {

    private final ConsolidatableHierarchyGeneralPanel generalPanel = new ConsolidatableHierarchyGeneralPanel();

    private DPSectionTabManager tabManager;
    /**
     * Kept as a field so that its usable state can be set from the userDefinedProperties model
     * value.
     */
    private AttributeEditpanelDPSectionTab userDefinedPropertiesTab;

    /**
     * Every change of userDefinedProperties re-applies the flag to the attribute tab.
     */
    private final PropertyChangeListener userDefinedPropertiesListener = event -> this.updateUserDefinedPropertiesUsable();

    @Override
    public void initDPSection() {
        // The selection field uses the BUSINESS_UNIT_GROUP_OR_LEGAL_ENTITY_UNFILTERED config. The
        // reference rows come from ReferenceTargets and the presentation choices from
        // PresentationTypes.
        PanelContextBuilder contextBuilder = new PanelContextBuilder()
                .setComponentRows(
                        ComponentRow.TYPE,
                        ComponentRow.REFERENCE,
                        ComponentRow.NAME,
                        ComponentRow.ICON,
                        ComponentRow.FORMAT,
                        ComponentRow.PRESENTATION,
                        ComponentRow.LEP_MEDIA_DOC,
                        ComponentRow.USER_DEFINED_PROPERTIES
                )
                .setPresentationTypeController(new PresentationTypes())
                .setConsolidatableSelectionFieldConfigController(
                        new ConsolidationHierarchySelectionFieldConfigController.Adapter(OrganisationElementSelectionFieldConfig.BUSINESS_UNIT_GROUP_OR_LEGAL_ENTITY_UNFILTERED))
                .setReferenceTargetController(new ReferenceTargets());

        this.generalPanel.init(this.model, this.context, contextBuilder.createPanelContext());

        // Created before the tab manager, so the same instance is both listed among the tabs and
        // reachable from updateUserDefinedPropertiesUsable.
        this.userDefinedPropertiesTab = AttributeEditpanelDPSectionTab.createWithAutoHide(AttributableDimensionType.CONSOLIDATIONUNITS);

        this.tabManager = new DPSectionTabManager(
                new ConsolidationQuoteDPSectionTab(),
                new DPSectionTab[]{
                        this.userDefinedPropertiesTab,
                        new DescriptionDPSectionTab("descriptionMediaDocument", "name")
                }
        );

        this.tabManager.initDPSection(this);

        this.buildLayout();

        // Registered only after the tab exists, then applied once right away so the tab starts in
        // step with the current model value.
        this.model.getPropertyChangeFacade().addPropertyChangeListener("userDefinedProperties", this.userDefinedPropertiesListener);
        this.updateUserDefinedPropertiesUsable();
    }

    @Override
    public void activate() {
        this.generalPanel.activate();
        this.tabManager.activate();
    }

    @Override
    public void deactivate() {
        this.generalPanel.deactivate();
        this.tabManager.deactivate();
    }

    @Nullable
    @Override
    public HelpID getHelpID() {
        return HelpID.create("HierarchyBusinessUnitGroupDPSection");
    }

    @Override
    public Class getDPSectionModelClass() {
        return DefaultConsolidationDPSectionModel.class;
    }

    @Override
    public void setUsableComponents(boolean usable) {
        this.generalPanel.setUsable(usable);
        this.tabManager.setUsable(usable);
        // When enabling, the flag is re-applied after the tab manager's setUsable, so it gets the
        // last word on the attribute tab. When disabling, the tab manager's state stands.
        if (usable) {
            this.updateUserDefinedPropertiesUsable();
        }

        super.setUsableComponents(usable);
    }

    @Override
    public DetailPanelTitleComponent[] getTitleComponents() {
        return new DetailPanelTitleComponent[]{new ChangeEventDetailPanelTitleComponent(this.context)};
    }

    @Override
    public Data getTitle() {
        Object o = this.model.get("name");
        if (o instanceof Data) {
            return (Data) o;
        } else {
            return (o == null) ? Text.NIL : Text.valueOf(o.toString());
        }
    }

    private void updateUserDefinedPropertiesUsable() {
        // Expects the model to hold a Boolean under userDefinedProperties; the unboxed value
        // decides whether the attribute tab is usable.
        boolean hasUserDefinedProperties = (Boolean) this.model.get("userDefinedProperties");

        this.userDefinedPropertiesTab.setUsable(hasUserDefinedProperties);
    }

    private void buildLayout() {
        this.tabManager.initUI();

        VerticalFormFlowLayout layout = VerticalFormFlowLayout.createForDetailPanel(this);
        layout.addRow(this.generalPanel);
        layout.addRow(this.tabManager.getUIComponent());
    }

    /**
     * Supplies exactly two hyperlink rows. Row 0 points to the model's financialArea under the
     * accounting area label, and any other row points to the model's target under the business
     * unit group label.
     */
    private final class ReferenceTargets implements ReferenceTargetController {

        @Override
        public int getRowCount() {
            return 2;
        }

        @Override
        @NotNull
        public UIName getName(int row) {
            return (row == 0) ? AccountingAreaElementMetaData.ACCOUNTING_AREA.getLabelNameWithColon() : AccountingAreaElementMetaData.BUSINESS_UNIT_GROUP.getLabelNameWithColon();
        }

        @Override
        @NotNull
        public Symbol getSymbol(int row) {
            return (row == 0) ? AccountingAreaElementMetaData.ACCOUNTING_AREA.getLabelSymbol() : AccountingAreaElementMetaData.BUSINESS_UNIT_GROUP.getLabelSymbol();
        }

        @Override
        @NotNull
        public Data getHyperlinkName(int row) {
            if (row == 0) {
                // Both model values are cast to IdentifiableView, so each must hold one whenever a
                // row is read.
                return ((IdentifiableView) model.get("financialArea")).toData();
            } else {
                return ((IdentifiableView) model.get("target")).toData();
            }
        }

        @Override
        public long getHyperlinkOID(int row) {
            if (row == 0) {
                return ((IdentifiableView) model.get("financialArea")).getObjectID();
            } else {
                return ((IdentifiableView) model.get("target")).getObjectID();
            }
        }

        @Override
        public String getRefreshModelKey() {
            // Names target as the model key tied to refreshing these rows.
            return "target";
        }
    }

    /**
     * Limits the presentation choice to three types: NONE plus the primary and individual
     * accounting area hierarchies.
     */
    private static final class PresentationTypes extends PresentationTypeController.Adapter {

        @Override
        public PresentationType[] getPresentationTypes() {
            return new PresentationType[]{
                    PresentationType.NONE,
                    PresentationType.ACCOUNTING_AREA_PRIMARY_HIERARCHY,
                    PresentationType.ACCOUNTING_AREA_INDIVIDUAL_HIERARCHY
            };
        }

        @Override
        public String getVisibilityModelKey() {
            // Names breakdown_available as the model key used for presentation visibility.
            return "breakdown_available";
        }
    }

}
