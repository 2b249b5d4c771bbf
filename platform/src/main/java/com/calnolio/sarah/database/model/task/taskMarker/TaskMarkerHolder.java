package com.calnolio.sarah.database.model.task.taskMarker;

public class TaskMarkerHolder {
}
