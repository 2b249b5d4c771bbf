/*
 * Declares a DataModelGenerator typed to MapTreeDataModel that adds one reading operation taking a
 * list of journal keys.
 */
package com.calnolio.summa.shared.communication.datamodel;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.ExecuteReading;
import com.calnolio.sarah.shared.communication.framework.annotation.Generator;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.sarah.shared.datamodel.MapTreeDataModel;
import com.calnolio.summa.shared.notification.JournalKey;

import java.util.List;

import org.jetbrains.annotations.NotNull;

@Generator(1006)
public interface JournalDataModelGenerator extends DataModelGenerator<MapTreeDataModel> {
    @ExecuteReading
    @MethodKey(1049)
    @NotNull
    void executeReadingRegister(List<JournalKey> journalKeyList) throws ServerAccessException;

}
