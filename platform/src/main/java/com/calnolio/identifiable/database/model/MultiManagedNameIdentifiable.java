package com.calnolio.identifiable.database.model;

import java.util.Set;

/**
 * A managed name identifiable that can also be found by further names (e.g. a short name).
 */
public interface MultiManagedNameIdentifiable extends ManagedNameIdentifiable {

	Set<String> getAdditionalNamesToManage();
}
