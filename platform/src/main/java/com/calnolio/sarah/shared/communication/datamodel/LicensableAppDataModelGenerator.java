package com.calnolio.sarah.shared.communication.datamodel;

import com.calnolio.sarah.shared.communication.framework.annotation.Generator;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.sarah.shared.datamodel.MapDataModel;

/**
 * Generates the apps a licence can cover.
 */
@Generator(4108)
public interface LicensableAppDataModelGenerator extends DataModelGenerator<MapDataModel> {
}
