/*
 * Declares a DataModelGenerator typed to ListMapDataModel that adds one reading operation taking
 * sales tax keys.
 */
package com.calnolio.summa.shared.communication.datamodel;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.ExecuteReading;
import com.calnolio.sarah.shared.communication.framework.annotation.Generator;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.sarah.shared.datamodel.ListMapDataModel;
import com.calnolio.summa.shared.notification.SalesTaxKey;

import java.util.List;

import org.jetbrains.annotations.NotNull;

@Generator(984)
public interface SalesTaxDataModelGenerator extends DataModelGenerator<ListMapDataModel> {
    @ExecuteReading
    @MethodKey(1048)
    void executeReadingRegister(@NotNull List<SalesTaxKey> salesTaxKeys) throws ServerAccessException;
}
