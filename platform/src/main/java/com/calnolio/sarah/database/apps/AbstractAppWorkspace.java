package com.calnolio.sarah.database.apps;

public abstract class AbstractAppWorkspace<T> {
}
