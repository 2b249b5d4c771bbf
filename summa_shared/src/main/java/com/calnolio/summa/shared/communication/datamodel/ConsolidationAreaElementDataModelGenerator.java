/*
 * Declares a DataModelGenerator typed to ConsolidationAreaDataModel, with no members of its own,
 * marked with the @Generator annotation.
 */
package com.calnolio.summa.shared.communication.datamodel;

import com.calnolio.sarah.shared.communication.framework.annotation.Generator;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaDataModel;

@Generator(968)
public interface ConsolidationAreaElementDataModelGenerator extends DataModelGenerator<ConsolidationAreaDataModel> {}
