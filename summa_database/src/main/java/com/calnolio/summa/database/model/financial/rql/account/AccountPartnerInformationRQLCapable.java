/*
 * Lists the legal entity partners booked on an account, as a resource nested under that account
 * and guarded by a license check. Reading asks the value storage for the partners booked on the
 * account. For a currency difference account it adds the partners booked on its master account.
 * The combined set is then handed to the response as an iterator.
 */
package com.calnolio.summa.database.model.financial.rql.account;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.financial.rql.account._message._AccountPartnerInformationRQLCapable;

import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.exceptions.ResourceException;

/**
 * Account Partner Information RQL.
 */
public class AccountPartnerInformationRQLCapable extends AbstractAccountRestInformation
    implements LicenseModuleCheckerCapable {

  public AccountPartnerInformationRQLCapable(AccountRQLCapable accountRestCapable) {
    super("NU", accountRestCapable);
  }

  /**
   * Throws when the partner dimension is not enabled for the current root, which blocks the
   * partner listing for this account.
   */
  public void checkLicenseModule() {
    if (!SummaRoot.current().getLegalEntityPartnerFacade().isPartnerDimensionEnabled()) {
      throw new IllegalUserActionException(
          (Data) UIText.DE("Ihnen fehlt die notwendige Lizenz, um den oder die Partner anzuzeigen, "
              + "die diesem Konto zugewiesen sind!"));
    }
  }

  @Read
  public void read(_AccountPartnerInformationRQLCapable.Read readIn) throws ResourceException {
    BookableAccount account = (BookableAccount) accountRestCapable;

    Set partners = LNValueStorage.current().getBookedLegalEntityPartner(
        account);

    // The master account's partners are added to the same set, so a partner booked on both
    // accounts is listed once.
    if (account.isCurrencyDifferenceAccount()) {
      partners.addAll(LNValueStorage.current().getBookedLegalEntityPartner(
          account.getCurrencyDifferenceMasterAccount()));
    }

    readIn.setPartnersIterator(partners.iterator());
    readIn.fillRowData();
  }

  @Override
  public boolean hasStructureReadAccess() {
    return accountRestCapable.hasStructureReadAccess();
  }
}
