/*
 * Backs the detail panel for a transaction group, which can also be reached through its category
 * node. loadData reads the group's panel data into named properties and keeps the addition and
 * separation transaction types as a snapshot. doCommitChanges first compares them with that
 * snapshot and asks the user before keeping changed values, then sends the full group update under
 * the lock. The node field, set by loadData, supplies the ID for reading, locking and updating, so
 * loadData must run first.
 */
package com.calnolio.summa.client.sections.transactiontype.dpsections.models;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.sections.AbstractLockDPSectionModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.communication.servlet.imdb.TransactionTypeServlet;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_util.Util;

/**
 * Detailpanel-Section Model für eine Bewegungsartengruppe.
 * Ist der aktuelle Knoten eine Bewegungsartenkategorie, wird deren erste Gruppe bearbeitet.
 *
 * @see AbstractLockDPSectionModel
 */
public class TransactionGroupDPSectionModel extends AbstractLockDPSectionModel {

    /**
     * After loadData this is always the group node, even when a category was selected in the
     * explorer.
     */
    private TreeDataNode node;
    /**
     * Snapshot filled by loadData and read by confirmAdditionSeparationChange; each load
     * overwrites both keys, so it reflects the last load only.
     */
    private Map<String, Object> originalTransactionTypes;


    public TransactionGroupDPSectionModel() {
        originalTransactionTypes = new HashMap<>();
    }

    @Override
    public void activate() {
        // nothing to do
    }

    @Override
    public void deactivate() {
        // nothing to do
    }

    @Override
    public void loadData() throws LoadDataException {
        try {
            node = (TreeDataNode) context.getCurrentExplorerNode();

            // The node type is recognised by comparing the delegate class name string, so a
            // category is told apart from a group without loading it.
            if (Util.equals(node.getDelegateClass(), "com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory")) {
                set("oidKey", node.getObjectID());
                set("typeLabelKey", TransactionCategoryDPSectionModel.getTransactionCategoryType(node));
                // Switches to the category's first child, so the read, lock and update below
                // target that group; oidKey, set just before, keeps the category's ID.
                node = (TreeDataNode) node.getChild(0);
            }
            else {
                set("oidKey", node.getObjectID());
                set("typeLabelKey", UIText.DE("Bewegungsartengruppe"));
            }

            Map<String, Object> data = ServletAccess.get(TransactionTypeServlet.class).readPanelData(node.getObjectID());
            set("name", data.get("name"));
            set("differingStartValuesTransactionType", data.get("differingStartValuesTransactionType"));
            set("consolidationInitialTransactionType", data.get("consolidationInitialTransactionType"));
            set("consolidationEndTransactionType", data.get("consolidationEndTransactionType"));
            set("transactionCategory", data.get("transactionCategory"));
            set("additionTransactionType", data.get("additionTransactionType"));
            set("separationTransactionType", data.get("separationTransactionType"));
            set("symbolKey", data.get("symbolKey"));


            // Ursprüngliche Werte merken, um Änderungen beim Speichern zu erkennen
            originalTransactionTypes.put("additionTransactionType", get("additionTransactionType"));
            // Taken from the model right after set, so the snapshot holds exactly the values a
            // later get compares against.
            originalTransactionTypes.put("separationTransactionType", get("separationTransactionType"));

            set("attributeValueMap", new HashMap<>((Map<String, Object>) data.get("attributeValueMap")));

            // Am Ende dieser DP-Sections-Ladevorgang-Model-Methode, muss der originale Änderungsstatus erhalten bleiben:
            propHasChanged().set(false);
        }
        catch (ServerAccessException e) {
            // The error is shown first and then rethrown wrapped, so the caller still sees the
            // load as failed.
            ServerAccessUIUtil.showErrorMessage(context, e);
            throw new LoadDataException(e);
        }
    }

    @Override
    public DPSectionModel.DPSectionMode getDPSectionMode() {
        // Same check order as the category model: modify before show, and no access when the user
        // has neither permission.
        if (com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.TransactionTypePermissions.MODIFY_TRANSACTION_TYPES))
            return DPSectionModel.DPSectionMode.WRITE_ACCESS;
        if (com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.TransactionTypePermissions.SHOW_TRANSACTION_TYPES))
            return DPSectionModel.DPSectionMode.READ_ACCESS;
        return DPSectionModel.DPSectionMode.NO_ACCESS;
    }

    @Override
    protected Set<Long> getOIDsToLock() {
        // Locks the group's ID only; for a category selection that is the first child, not the
        // category.
        return Collections.singleton(node.getObjectID());
    }

    @Override
    protected boolean doCommitChanges() {
        // Must run before the properties are read below, so a reverted addition or separation
        // value is the one that gets sent.
        confirmAdditionSeparationChange();

        IdentifiableView transactionCategory = (IdentifiableView) get("transactionCategory");
        IdentifiableView differingStartValuesTransactionType = (IdentifiableView) get("differingStartValuesTransactionType");
        IdentifiableView additionTransactionType = (IdentifiableView) get("additionTransactionType");
        IdentifiableView separationTransactionType = (IdentifiableView) get("separationTransactionType");
        IdentifiableView consolidationInitialTransactionType = (IdentifiableView) get("consolidationInitialTransactionType");
        IdentifiableView consolidationEndTransactionType = (IdentifiableView) get("consolidationEndTransactionType");

        try {
            // All six IdentifiableView properties must be non-null, since each getObjectID call
            // runs while the arguments are built.
            ServletAccess.get(TransactionTypeServlet.class, getLock(), true).updateTransactionGroup(
                    node.getObjectID(),
                    transactionCategory.getObjectID(),
                    differingStartValuesTransactionType.getObjectID(),
                    additionTransactionType.getObjectID(),
                    separationTransactionType.getObjectID(),
                    consolidationInitialTransactionType.getObjectID(),
                    consolidationEndTransactionType.getObjectID(),
                    (NameData) get("name"),
                    (Symbol) get("symbolKey"),
                    (Map) get("attributeValueMap")
            );
            // True means the update call returned without a ServerAccessException; declining the
            // dialog does not stop the commit.
            return true;
        } catch (ServerAccessException e) {
            ServerAccessUIUtil.showErrorMessage(context, e);
            return false;
        }
    }

    /**
     * If either type differs from the snapshot, the user is asked whether to continue; answering
     * no restores both values. For example, changing only the addition type and answering no puts
     * that type back, and the commit then saves the other edits with the original pair.
     */
    private void confirmAdditionSeparationChange() {
        if (!Util.equals(originalTransactionTypes.get("additionTransactionType"), get("additionTransactionType")) ||
                !Util.equals(originalTransactionTypes.get("separationTransactionType"), get("separationTransactionType"))) {
            if (!LNOptionPane.showYesNoDialog(context.getUiContainer(), UIText.DE("Bilanzplanung mit Buchungsregeln"),
                    UITextBlock.DE("Die Änderung der Standardbewegungsarten für die Bilanzplanung mit Buchungsregeln wirkt sich bei bereits\n" +
                            "vorhandenen Planungsformularen und Excel-Planungen erst nach einem Reimport der Datenbank aus.\n" +
                            "Möchten Sie fortfahren?"))) {
                set("additionTransactionType", originalTransactionTypes.get("additionTransactionType"));
                set("separationTransactionType", originalTransactionTypes.get("separationTransactionType"));
            }
        }
    }
}
