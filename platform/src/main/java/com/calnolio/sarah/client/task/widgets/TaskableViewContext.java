package com.calnolio.sarah.client.task.widgets;

public class TaskableViewContext {
}
