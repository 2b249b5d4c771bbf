/*
 * Turns a multidimensional view node into a category value: the node is first resolved to its
 * account view by the account validator, and the category helper's function then maps that account
 * to the result.
 */
package com.calnolio.summa.client.sections.fi.modelaccess.valueextractor;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.summa.client.sections.fi.modelaccess.FICategoryHelperAbstractUtility;
import com.calnolio.summa.client.sections.position.multidim.MultiDimNode;
import com.calnolio.summa.client.widgets.AccountValidator;

import ln.base_data.Data;

public class AccountValueExtractor<T extends Data> implements ValueExtractor<T> {
  private AccountValidator accountValidator;
  private FICategoryHelperAbstractUtility categoryHelper;

  public AccountValueExtractor(AccountValidator accountValidator, FICategoryHelperAbstractUtility categoryHelper) {
    this.accountValidator = accountValidator;
    this.categoryHelper = categoryHelper;
  }

  @Override
  public T extractValue(Object from) {
    // The input must be a MultiDimNode; anything else throws ClassCastException here.
    IdentifiableView account = accountValidator.fromViewNode((MultiDimNode) from);
    // The cast to T is unchecked and erased, so a result of the wrong type fails only where the
    // caller uses it.
    return (T) categoryHelper.getFunction().apply(account);
  }
}
