package com.calnolio.sarah.database.model.task;

public class TaskProjectModel {
}
