package com.calnolio.sarah.database.model.workspace.rql;

public interface SarahRQLFISHandler {
}
