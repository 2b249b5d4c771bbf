/*
 * Accepts a view only when its delegate class matches an entry in a fixed list of permitted class
 * names.
 */
package com.calnolio.summa.client.sections.fi.modelaccess.validators;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

import java.util.List;

public class PermittedClassesValidator implements FIDataValidator{
  private final List<String> permittedClasses;

  public PermittedClassesValidator(List<String> permittedClasses) {
    this.permittedClasses = permittedClasses;
  }

  @Override
  public boolean isValid(IdentifiableView view) {
    // List.contains matches by equals, so an empty list rejects every view; the list is kept by
    // reference, so later changes the caller makes to it change the results.
    return permittedClasses.contains(view.getDelegateClass());
  }
}
