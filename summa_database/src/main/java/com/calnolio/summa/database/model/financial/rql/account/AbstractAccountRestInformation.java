package com.calnolio.summa.database.model.financial.rql.account;

import calnolio.api.rest.AbstractResource;
import calnolio.api.rest.Resource;

/**
 * Base class for all account REST information classes.<br>
 * Contains a reference to the account element this information belongs to.
 */
public abstract class AbstractAccountRestInformation extends AbstractResource {

  /**
   * The account resource this information belongs to; set once and shared by subclasses.
   */
  protected final AccountRQLCapable accountRestCapable;

  protected AbstractAccountRestInformation(CharSequence uri,
      AccountRQLCapable accountRestCapable) {
    super(uri);
    this.accountRestCapable = accountRestCapable;
  }

  /**
   * The owning account is reported as the parent resource.
   */
  public Resource getParentResource() {
    return accountRestCapable;
  }
}
