/*
 * Declares a DataModelGenerator typed to AccountingAreaDataModel, with no members of its own,
 * marked with the @Generator annotation.
 */
package com.calnolio.summa.shared.communication.datamodel;

import com.calnolio.sarah.shared.communication.framework.annotation.Generator;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.accountingarea.AccountingAreaDataModel;

@Generator(967)
public interface AccountingAreaElementDataModelGenerator extends DataModelGenerator<AccountingAreaDataModel> {}
