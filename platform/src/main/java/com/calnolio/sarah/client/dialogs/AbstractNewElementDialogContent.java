package com.calnolio.sarah.client.dialogs;

public abstract class AbstractNewElementDialogContent {
}
