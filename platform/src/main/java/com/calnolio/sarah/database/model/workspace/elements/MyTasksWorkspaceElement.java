package com.calnolio.sarah.database.model.workspace.elements;

public class MyTasksWorkspaceElement {
}
