/*
 * Declares a DataModelGenerator typed to CurrencyTreeDataModel, adding no members of its own and
 * marked with the @Generator annotation.
 */
package com.calnolio.summa.shared.communication.datamodel;

import com.calnolio.sarah.shared.communication.framework.annotation.Generator;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.summa.shared.fi.fi_currency2.datamodel.CurrencyTreeDataModel;

@Generator(996)
public interface Currency2TreeDataModelGenerator extends DataModelGenerator<CurrencyTreeDataModel> {
}
