package com.calnolio.sarah.database.apps;

import com.calnolio.identifiable.database.model.Navigatable;

/**
 * An element that owns apps (and with them the module databases the apps create), e.g. a program
 * node or a data source. Navigating to one of its apps leads to the owner.
 */
public interface ModuleOwner extends Navigatable {
}
