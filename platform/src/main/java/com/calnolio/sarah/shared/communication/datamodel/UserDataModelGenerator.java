package com.calnolio.sarah.shared.communication.datamodel;

import com.calnolio.sarah.shared.communication.framework.annotation.Generator;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.sarah.shared.datamodel.user.UserTreeDataModel;

/**
 * Generates the users and user groups.
 */
@Generator(4102)
public interface UserDataModelGenerator extends DataModelGenerator<UserTreeDataModel> {
}
