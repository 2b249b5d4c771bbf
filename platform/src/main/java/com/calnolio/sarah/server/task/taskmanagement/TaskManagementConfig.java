package com.calnolio.sarah.server.task.taskmanagement;

public class TaskManagementConfig {
}
