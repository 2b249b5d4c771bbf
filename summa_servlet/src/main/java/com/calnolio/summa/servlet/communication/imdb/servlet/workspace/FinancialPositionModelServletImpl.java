/*
 * Server operations on statistic models in the IMDB: updating an existing model together with its
 * workspace settings, creating a new model under a parent folder, and reordering the children of a
 * position. Each method looks objects up by oid through IdentifiableManager.current() and turns
 * IdentifiableNotFoundException into ServerAccessException for the caller. The update path marks
 * the current transaction with a "workspaceEdit" context while it runs. It then checks a
 * customizing permission, writes the model's own fields, and hands the shared workspace fields to
 * WorkspaceManagerServletImpl.doUpdateWorkspace.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.workspace;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.sarah.database.model.AbstractFolder;
import com.calnolio.sarah.database.servlet.imdb.ViewObjectEnhancerHelper;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.servlet.communication.imdb.servlet.workspace.WorkspaceManagerServletImpl;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.FolderServlet;
import com.calnolio.sarah.shared.misc.SarahPermissions;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.position.AbstractManagedNamePosition;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.database.model.statistic.StatisticModel;
import com.calnolio.summa.shared.communication.servlet.imdb.FinancialPositionModelServlet;
import com.calnolio.summa.shared.container.FinancialPositionModelConfigContainer;
import com.calnolio.summa.shared.container.StatisticModelAssignmentSet;
import com.calnolio.summa.shared.treedatanodes.FinancialPositionModelTreeDataNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;

/**
 * see {@link FinancialPositionModelServlet}
 */
public class FinancialPositionModelServletImpl extends AbstractIMDBServlet implements FinancialPositionModelServlet {

    public void updateStatisticModel(final long oid, final NameData nameData, final boolean visible,
                                     final MediaDocument desktop, final Symbol selectedTemplate,
                                     final Map<String, Object> viewProviderMap,
                                     final String mnemonic, final boolean referenceSelectionRestricted,
                                     final List<FinancialPositionModelTreeDataNode> possibleReferences,
                                     final FinancialPositionModelConfigContainer config,
                                     final StatisticModelAssignmentSet statisticModelAssignmentSet) throws ServerAccessException {
        // The context is set before any read or write and removed in the finally block. It is
        // therefore active for the permission check, the setters and doUpdateWorkspace, and it is
        // cleared even when one of them throws.
        Transaction.current().setContext(Transaction.current(), "workspaceEdit", true);
        try {
            StatisticModel statisticModel = IdentifiableManager.current().getIdentifiable(oid);
            // The lookup runs first, so an unknown oid yields ServerAccessException before
            // permissions are checked. The check uses a global customizing permission, not one
            // tied to this model.
            if (!com.calnolio.permission.SecurityManager.current()
                    .hasPermission(SarahPermissions.CustomizingPermissions.ConfigureWorkspaceManager)) {
                throw new IllegalUserActionException((Data) statisticModel.getKillPermissionErrorMessage(), "Permission");
            }

            // The model-specific fields are written before the shared workspace update below.
            statisticModel.setMnemonic(mnemonic);
            statisticModel.setReferenceSelectionRestricted(referenceSelectionRestricted);
            // The client's reference nodes are passed through ViewObjectEnhancerHelper.enhanceList
            // before they are stored on the model.
            statisticModel.setPossibleReferences(
                ViewObjectEnhancerHelper.enhanceList(possibleReferences)
            );
            statisticModel.setConfig(config, statisticModelAssignmentSet);
            // The same oid is passed on, so name, visibility, desktop, template and view providers
            // are applied to the model just edited.
            WorkspaceManagerServletImpl.doUpdateWorkspace(oid, nameData, visible, desktop, selectedTemplate, viewProviderMap);
        } catch (final IdentifiableNotFoundException inf) {
            throw new ServerAccessException(inf);
        } finally {
            Transaction.current().removeContext(Transaction.current(), "workspaceEdit");
        }
    }

    public void createStatisticModel(@NotNull final FinancialPositionModelConfigContainer config, final Name name,
                                     final boolean visible, @NotNull final Symbol selectedTemplate,
                                     final String mnemonic, final long parent) throws ServerAccessException {
        try {
            // The parent must be an AbstractFolder. Another type fails the cast with a
            // ClassCastException, which is not converted into ServerAccessException.
            AbstractFolder folder = (AbstractFolder) IdentifiableManager.current().getIdentifiable(parent);

            StatisticModel statisticModel = new StatisticModel(config, (NameData) NameAndAttributes.valueOf(name), visible, false);
            statisticModel.setSymbol(selectedTemplate);
            statisticModel.setMnemonic(mnemonic);
            // The parent is set last, after template and mnemonic, so the model is attached to the
            // folder with those fields already filled in.
            statisticModel.setParent(folder);
        } catch (final IdentifiableNotFoundException inf) {
            throw new ServerAccessException(inf);
        }
    }

    public void executeWritingSortChildren(@NotNull final FolderServlet.AlphabeticallySortType alphabeticallySortType,
                                           @NotNull final List<Long> selectedPositionOIDs,
                                           @NotNull final List<Long> selectedAccountOIDs,
                                           final long identifiableOID) throws ServerAccessException {
        try {
            // Every oid, the target and each selected position and account, is resolved before any
            // change is made. An unknown oid in either list therefore aborts with
            // ServerAccessException and leaves the target unsorted.
            final AbstractManagedNamePosition identifiable = IdentifiableManager.current().getIdentifiable(identifiableOID);

            List<Position> selectedPositions = new ArrayList<Position>();
            List<Account> selectedAccounts = new ArrayList<Account>();

            for (final Long selectedPositionOID : selectedPositionOIDs) {
                selectedPositions.add((Position) IdentifiableManager.current().getIdentifiable(selectedPositionOID));
            }

            for (final Long selectedAccountOID : selectedAccountOIDs) {
                selectedAccounts.add((Account) IdentifiableManager.current().getIdentifiable(selectedAccountOID));
            }

            // SELECTED only switches alphabetical sorting on and ignores both selection lists.
            // DESELECTED switches it off and then applies the selected order. NOT_SUPPORTED
            // applies the selected order without touching the flag.
            switch (alphabeticallySortType) {
                case SELECTED:
                    identifiable.setSortAlphabetically(true);
                    break;
                case DESELECTED:
                    identifiable.setSortAlphabetically(false);
                    identifiable.sort(selectedPositions, selectedAccounts);
                    break;
                case NOT_SUPPORTED:
                    identifiable.sort(selectedPositions, selectedAccounts);
                    break;
                // Reached only by an enum constant not handled above.
                default:
                    throw new IllegalArgumentException("invalid sort-type: " + alphabeticallySortType);
            }
        } catch (final IdentifiableNotFoundException inf) {
            throw new ServerAccessException(inf);
        }
    }
}
