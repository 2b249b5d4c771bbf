/*
 * Section model for a consolidation circle. It loads the panel data of the selected explorer node
 * into its own keys, adds the surrounding ledger OIDs, grants write, read or no access from the
 * legal consolidation permissions and checks the entries before any commit. The checks run in a
 * fixed order and stop at the first failure after showing one error dialog: accounting area
 * against ledger, then the group parent among the members, then the capital, debts and
 * income/expense process status configurations. The commit is handed to the default model only
 * when all checks pass.
 */
package com.calnolio.summa.client.sections.legalconsolidation.consolidationcircle.dpsections;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.ConsolidationCircleMemberContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.ConsolidationProcessStatusConfigContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.ConsolidationProcessStatusConfigElementContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.IndividualAccountsConsolidationProcessStatusConfigElementContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.PositionConsolidationProcessStatusConfigElementContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.AccountingAreaTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.FinancialPositionModelTreeDataNode;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

public class ConsolidationCircleDPSectionModel extends DefaultDPSectionModel {
    /**
     * Public key under which loadData stores the OIDs of the ledgers surrounding the circle's
     * ledger.
     */
    public static final String RELATED_LEDGER_OIDS = "relatedLedgerOIDs";
    private static final String MEMBER_LIST_KEY = "memberList";
    private static final String CAPITAL_PROCESS_STATUS_CONFIG_KEY = "capitalProcessStatusConfig";
    private static final String DEBTS_PROCESS_STATUS_CONFIG_KEY = "debtsProcessStatusConfig";
    private static final String INCOME_EXPENSE_PROCESS_STATUS_CONFIG_KEY = "incomeExpenseProcessStatusConfig";

    public ConsolidationCircleDPSectionModel() {
    }

    public void loadData() throws LoadDataException {
        try {
            this.node = (IdentifiableView)this.context.getCurrentExplorerNode();
            // Without a selected node nothing is loaded and the previous values stay in the model.
            if (this.node == null) {
                return;
            }

            Map<String, Object> data = this.getSarahAccessBridge().getPanelData(this.context, this.node);
            Iterator iterator = data.entrySet().iterator();

            // Every entry of the panel data is copied into the model under its own key.
            while(iterator.hasNext()) {
                Entry<String, Object> entry = (Entry)iterator.next();
                this.set(entry.getKey(), entry.getValue());
            }

            // The surrounding ledgers are read for the object ID of the loaded ledger. The changed
            // flag is reset afterwards, so freshly loaded data does not count as a user change.
            this.set("relatedLedgerOIDs", StatisticsUtil.readSurroundingLedgerOIDs(((IdentifiableView)data.get("financialPositionModel")).getObjectID(), this.context));
            this.propHasChanged().set(false);
        } catch (LoadDataException e) {
            throw wrapLoadDataException(e);
        }
    }

    public DPSectionModel.DPSectionMode getDPSectionMode() {
        // Modify permission wins: a user with both modify and show gets write access, one with
        // only show gets read access, and one with neither gets no access.
        if (com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.LegalConsolidationPermissions.MODIFY_LEGAL_CONSOLIDATION)) {
            return DPSectionModel.DPSectionMode.WRITE_ACCESS;
        } else {
            return com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.LegalConsolidationPermissions.SHOW_LEGAL_CONSOLIDATIONS) ? DPSectionModel.DPSectionMode.READ_ACCESS : DPSectionModel.DPSectionMode.NO_ACCESS;
        }
    }

    protected boolean doCommitChanges() {
        // Validation runs first, and the && stops the default commit when any check fails, so
        // nothing is saved after an error dialog.
        return this.isConsolidationBenValid() && super.doCommitChanges();
    }

    private boolean isConsolidationBenValid() {
        AccountingAreaTreeDataNode consolidationBen = (AccountingAreaTreeDataNode)this.get("consolidationBen");
        // An empty accounting area passes, but a chosen one must belong to the circle's ledger;
        // for example, ledger 10 with an area whose general ledger is 12 is refused.
        if (consolidationBen != null && ((FinancialPositionModelTreeDataNode)this.get("financialPositionModel")).getObjectID() != consolidationBen.getGeneralLedgerOID()) {
            LNOptionPane.showErrorMessage(this.context.getXWindow(), (Data) UIText.DE("Falscher Buchungskreis f\u00fcr Konsolidierungsbuchungen gew\u00e4hlt"), (Data) UIText.DE("Bitte w\u00e4hlen Sie einen Buchungskreis f\u00fcr Konsolidierungsbuchungen, dem das ausgew\u00e4hlte Hauptbuch zugeordnet ist!"));
            return false;
        } else {
            // The parent check applies only when at least one process status configuration has
            // elements; each configuration is then checked in turn.
            return (!this.hasProcessStatusElements() || this.hasParentUnitIfMembers()) && !this.isProcessStatusConfigInvalid((ConsolidationProcessStatusConfigContainer)this.get("capitalProcessStatusConfig")) && !this.isProcessStatusConfigInvalid((ConsolidationProcessStatusConfigContainer)this.get("debtsProcessStatusConfig")) && !this.isProcessStatusConfigInvalid((ConsolidationProcessStatusConfigContainer)this.get("incomeExpenseProcessStatusConfig"));
        }
    }

    private boolean hasProcessStatusElements() {
        // True as soon as any of the three configurations has at least one element.
        return ((ConsolidationProcessStatusConfigContainer)this.get("capitalProcessStatusConfig")).getElementCount() > 0 || ((ConsolidationProcessStatusConfigContainer)this.get("debtsProcessStatusConfig")).getElementCount() > 0 || ((ConsolidationProcessStatusConfigContainer)this.get("incomeExpenseProcessStatusConfig")).getElementCount() > 0;
    }

    private boolean hasParentUnitIfMembers() {
        // Set when any member with a consolidation unit is flagged as parent unit; the loop does
        // not stop early.
        boolean found = false;
        List<ConsolidationCircleMemberContainer> memberList = (List)this.get("memberList");
        Iterator iterator = memberList.iterator();

        while(iterator.hasNext()) {
            ConsolidationCircleMemberContainer member = (ConsolidationCircleMemberContainer)iterator.next();
            if (member.getConsolidationUnit() != null && member.isParentUnit()) {
                found = true;
            }
        }

        // An empty member list passes, so only a circle with members but no parent unit is
        // refused.
        if (!found && !memberList.isEmpty()) {
            LNOptionPane.showErrorMessage(this.context.getXWindow(), (Data)Text.NIL, (Data) UIText.DE("Bitte w\u00e4hlen Sie eine Konzernmutter aus!"));
            return false;
        } else {
            return true;
        }
    }

    private boolean isProcessStatusConfigInvalid(ConsolidationProcessStatusConfigContainer processStatusConfig) {
        // Walks the elements in order and reports the first incomplete one: an individual accounts
        // element without accounts, or a position element without a position. Other element types
        // are not checked.
        for(int i = 0; i < processStatusConfig.getElementCount(); ++i) {
            ConsolidationProcessStatusConfigElementContainer elementContainer = processStatusConfig.getElement(i);
            if ((Object) elementContainer instanceof IndividualAccountsConsolidationProcessStatusConfigElementContainer) {
                if (((IndividualAccountsConsolidationProcessStatusConfigElementContainer)(Object) elementContainer).getAccountList().isEmpty()) {
                    LNOptionPane.showErrorMessage(this.context.getXWindow(), (Data) UIText.DE("Konto noch nicht gew\u00e4hlt"), (Data) UIText.DE("Bitte w\u00e4hlen Sie zu jedem Typ 'Individuelle Konten' mindestens ein Konto aus!"));
                    return true;
                }
            } else if ((Object) elementContainer instanceof PositionConsolidationProcessStatusConfigElementContainer && ((PositionConsolidationProcessStatusConfigElementContainer)(Object) elementContainer).getPosition() == null) {
                LNOptionPane.showErrorMessage(this.context.getXWindow(), (Data) UIText.DE("Position noch nicht gew\u00e4hlt"), (Data) UIText.DE("Bitte w\u00e4hlen Sie zu jedem Typ 'Position' eine Position aus!"));
                return true;
            }
        }

        return false;
    }

    private static LoadDataException wrapLoadDataException(LoadDataException ldEx) {
        return ldEx;
    }
}
