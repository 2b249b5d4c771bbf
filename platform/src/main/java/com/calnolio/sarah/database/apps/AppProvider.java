package com.calnolio.sarah.database.apps;

public interface AppProvider {
}
