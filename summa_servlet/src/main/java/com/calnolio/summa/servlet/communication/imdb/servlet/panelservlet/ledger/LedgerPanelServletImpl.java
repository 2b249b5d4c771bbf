/*
 * Servlet for the ledger panel that turns client requests carrying object IDs into model calls.
 * Ledger creation, surrounding-ledger OIDs, debit/credit type and account checks are delegated to
 * LedgerModelAccess. Creatable workspace elements and the consolidation-unit context check are
 * resolved directly through IdentifiableManager. Some reads wrap a missing object in
 * ServerAccessException, while the others use the runtime-exception lookup.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.panelservlet.ledger;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.sarah.database.model.workspace.AbstractWorkspaceFolder;
import com.calnolio.sarah.servlet.communication.imdb.servlet.WorkspacePanelServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialConsolidatable;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationGroup;
import com.calnolio.summa.database.model.financial.CreatableElementsConfigurationOwner;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.communication.servlet.imdb.LedgerPanelServlet;
import com.calnolio.summa.shared.container.CreatableWorkspaceElement;
import com.calnolio.summa.shared.ledger.LedgerCreationInfo;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class LedgerPanelServletImpl extends WorkspacePanelServlet implements LedgerPanelServlet {

   @Override
   public void createNewLedger(@NotNull final LedgerCreationInfo info, final long workspaceFolderOID) throws ServerAccessException {

      final AbstractWorkspaceFolder folder;
      try {
         // The folder must exist before the ledger is created. A missing ID is reported as
         // ServerAccessException and nothing is created.
         folder = (AbstractWorkspaceFolder) IdentifiableManager.current().getIdentifiable(workspaceFolderOID);
         LedgerModelAccess.createNewLedger(info, folder);
      }
      catch (final IdentifiableNotFoundException exc) {
         throw new ServerAccessException(exc);
      }
   }

   @Override
   public Collection<Long> readSurroundingLedgerOIDs(final long ledgerOID) {
      return LedgerModelAccess.getSurroundingLedgerOIDs(ledgerOID);
   }

   @Override
   @NotNull
   public DebitCreditType readDebitCreditType(final long ledgerOID) {
      return LedgerModelAccess.getDebitCreditType(ledgerOID);
   }

   @Override
   @NotNull
   public List<CreatableWorkspaceElement> readCreatableWorkspaceElements(final long rootOID) throws ServerAccessException {
      try {
         // The root object must be a CreatableElementsConfigurationOwner. The list it gives is
         // returned straight to the caller.
         return ((CreatableElementsConfigurationOwner) IdentifiableManager.current()
               .getIdentifiable(rootOID)).getCreatableElementsConfiguration().getCreatableWorkspaceElements();
      }
      catch (final IdentifiableNotFoundException exc) {
         throw new ServerAccessException(exc);
      }
   }

   @Override
   public boolean readIsConsolidationUnitInLedgerContext(final long consolidationUnitOID, final long generalLedgerPositionOID) {
      final FinancialConsolidatable financialConsolidatable = (FinancialConsolidatable) IdentifiableManager.current()
            .getIdentifiableThrowRuntimeException(consolidationUnitOID);
      // An organisation group counts as in context only when its financial position model is the
      // given general ledger position. Its financial area is not checked.
      if (financialConsolidatable instanceof OrganisationGroup) {
         final OrganisationGroup organisationGroup = (OrganisationGroup) financialConsolidatable;
         return organisationGroup.getFinancialPositionModel().getObjectID() == generalLedgerPositionOID;
      }
      else {
         final FinancialArea financialArea = financialConsolidatable.getFinancialArea();
         // A unit without a financial area is always in context. Otherwise its area's general
         // ledger OID must match: with a general ledger OID of 42, the result is true only when
         // generalLedgerPositionOID is 42.
         return financialArea == null || financialArea.getGeneralLedger().getObjectID() == generalLedgerPositionOID;
      }
   }

   @Override
   public boolean readHasAtLeastOneValidAccount(final long ledgerOID, final DebitCreditType debitCreditType) {
      // A debitCreditType of NONE makes this a test for any account at all, as the helper treats
      // NONE as matching every account.
      return LedgerModelAccess.hasAtLeastOneValidAccount(ledgerOID, debitCreditType);
   }

}
