/*
 * Declares a DataModelGenerator typed to OrganisationElementDataModel, adding no members of its
 * own and marked with the @Generator annotation.
 */
package com.calnolio.summa.shared.communication.datamodel;

import com.calnolio.sarah.shared.communication.framework.annotation.Generator;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.summa.shared.datamodel.OrganisationElementDataModel;

@Generator(965)
public interface OrganisationElementDataModelGenerator extends DataModelGenerator<OrganisationElementDataModel> {
}
