package com.calnolio.sarah.shared.datamodel.task;

public class TaskTreeDataNode {
}
