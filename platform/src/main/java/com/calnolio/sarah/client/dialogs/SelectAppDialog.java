package com.calnolio.sarah.client.dialogs;

public class SelectAppDialog {
}
