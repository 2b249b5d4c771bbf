package com.calnolio.sarah.database.model.xml;

public abstract class AbstractDatabaseManagementService {
}
