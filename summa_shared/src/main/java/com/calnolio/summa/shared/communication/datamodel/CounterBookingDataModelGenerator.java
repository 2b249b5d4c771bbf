/*
 * Declares a DataModelGenerator typed to MapMapDataModel that adds one reading operation taking
 * journal keys.
 */
package com.calnolio.summa.shared.communication.datamodel;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.ExecuteReading;
import com.calnolio.sarah.shared.communication.framework.annotation.Generator;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.sarah.shared.datamodel.MapMapDataModel;
import com.calnolio.summa.shared.notification.JournalKey;

import java.util.List;

import org.jetbrains.annotations.NotNull;

@Generator(1010)
public interface CounterBookingDataModelGenerator extends DataModelGenerator<MapMapDataModel> {
    @ExecuteReading
    @MethodKey(1045)
    void executeReadingRegister(@NotNull List<JournalKey> journalKeys) throws ServerAccessException;
}
