/*
 * Detail section for a single partner, sharing the partner section model with groups and using the
 * CONSOLIDATIONPARTNER dimension. Its general panel shows type, name and the assigned
 * consolidation unit. The accounts tab always goes to the tab manager but is shown only while the
 * selected explorer node is a user-defined partner item. A usages tab is added in front of the
 * attribute and description tabs only when FC1 or FC2 is enabled.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.partner;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.sarah.client.misc.UsagesTab;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.AbstractConsolidatableElementWithDelegateAttributesDPSection;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.AbstractGeneralPanelRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.NameRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.TypeRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.partner.rows.AssignedConsolidationUnitRow;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;

import org.jetbrains.annotations.Nullable;

public class LegalEntityPartnerItemDPSection extends AbstractConsolidatableElementWithDelegateAttributesDPSection {
    /**
     * One instance kept for the section's lifetime, so activate can show or hide the same tab the
     * manager holds.
     */
    private final AccountsTab accountsTab = new AccountsTab();

    public LegalEntityPartnerItemDPSection() {
    }

    @Override
    @Nullable
    public HelpID getHelpID() {
        return HelpID.create("LegalEntityPartnerDPSection");
    }

    public Class getDPSectionModelClass() {
        return LegalEntityPartnerDPSectionModel.class;
    }

    @Override
    public void activate() {
        // The base activation runs first; only then is the accounts tab shown or hidden for the
        // current node.
        super.activate();
        Object node = this.getDetailPanelContext().getCurrentExplorerNode();
        // instanceof is false for null, so a missing node or any other node type hides the tab;
        // e.g. a partner item that is not user-defined also hides it.
        boolean userDefined = node instanceof LegalEntityPartnerItemTreeDataNode && ((LegalEntityPartnerItemTreeDataNode)node).isUserDefined();
        this.accountsTab.setShow(userDefined);
    }

    @Override
    protected AttributableDimensionType getAttributableDimensionType() {
        return AttributableDimensionType.CONSOLIDATIONPARTNER;
    }

    @Override
    protected AbstractGeneralPanelRow[] createConsolidatableRows() {
        return new AbstractGeneralPanelRow[]{new TypeRow(this.getDetailPanelContext()), new NameRow(AttributableDimensionType.CONSOLIDATIONPARTNER), new AssignedConsolidationUnitRow()};
    }

    @Override
    protected DPSectionTabManager createDPSectionTabManager() {
        // With neither FC1 nor FC2 enabled the tabs are accounts, attributes and description; with
        // either one enabled a usages tab comes right after accounts.
        return !ConsolidatableElementClientUtil.isFC2Enabled() && !ConsolidatableElementClientUtil.isFC1Enabled() ? new DPSectionTabManager(this.accountsTab, new DPSectionTab[]{this.getAttributePanelTab(), this.createDescriptionTab()}) : new DPSectionTabManager(this.accountsTab, new DPSectionTab[]{new UsagesTab(), this.getAttributePanelTab(), this.createDescriptionTab()});
    }
}
