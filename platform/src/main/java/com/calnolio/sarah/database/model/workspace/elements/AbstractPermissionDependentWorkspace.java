package com.calnolio.sarah.database.model.workspace.elements;

public abstract class AbstractPermissionDependentWorkspace {
}
