package com.calnolio.sarah.database.model.workspace;

public class WorkspaceFolderRoot {
}
