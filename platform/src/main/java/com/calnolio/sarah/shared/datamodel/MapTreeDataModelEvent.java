package com.calnolio.sarah.shared.datamodel;

public class MapTreeDataModelEvent {
}
