package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api;

import com.calnolio.identifiable.database.model.util.DescriptionSupportHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql.OrganisationFolderRQLCapable;

import ln.base_data.text.NameData;

/**
 * A specific organisation element that serves as an interface to aggregate or separate other organisation elements.
 * An organisation folder owns all elements of a consolidation area within a specific group.
 *
 */
public interface OrganisationFolder extends OrganisationElement, OrganisationFolderRQLCapable, DescriptionSupportHolder {

  /**
   * Overrides the current name with attributes for this tree element.
   */
  void forceName(NameData nameData);

  /**
   * @return True if the OrganisationFolder has no parent, else false.
   */
  boolean isRoot();
}
