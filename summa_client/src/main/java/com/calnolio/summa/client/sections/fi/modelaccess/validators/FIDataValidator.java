/*
 * Contract for a yes-or-no check on whether an identifiable view is acceptable.
 */
package com.calnolio.summa.client.sections.fi.modelaccess.validators;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

public interface FIDataValidator {
  boolean isValid(IdentifiableView view);
}
