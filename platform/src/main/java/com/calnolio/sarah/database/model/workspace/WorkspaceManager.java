package com.calnolio.sarah.database.model.workspace;

public abstract class WorkspaceManager {
}
