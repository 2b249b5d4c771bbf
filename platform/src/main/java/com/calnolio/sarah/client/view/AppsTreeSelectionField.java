package com.calnolio.sarah.client.view;

public interface AppsTreeSelectionField {
}
