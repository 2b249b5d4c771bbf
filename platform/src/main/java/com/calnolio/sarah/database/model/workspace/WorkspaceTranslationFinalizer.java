package com.calnolio.sarah.database.model.workspace;

public class WorkspaceTranslationFinalizer {
}
