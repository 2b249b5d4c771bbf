package com.calnolio.sarah.client.workspace;

public class TaskProjectCopyDialogCreator {
}
