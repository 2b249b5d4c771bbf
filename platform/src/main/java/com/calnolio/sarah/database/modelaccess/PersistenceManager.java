package com.calnolio.sarah.database.modelaccess;

public abstract class PersistenceManager {
}
