package com.calnolio.sarah.shared.datamodel.task;

public class TaskableFolderTreeDataNode {
}
