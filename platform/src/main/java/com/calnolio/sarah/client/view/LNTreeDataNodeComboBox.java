package com.calnolio.sarah.client.view;

public class LNTreeDataNodeComboBox {
}
