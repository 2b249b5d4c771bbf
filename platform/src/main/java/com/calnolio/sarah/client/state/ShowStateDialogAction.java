package com.calnolio.sarah.client.state;

public abstract class ShowStateDialogAction {
}
