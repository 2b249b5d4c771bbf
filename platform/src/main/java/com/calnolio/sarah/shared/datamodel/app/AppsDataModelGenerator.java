package com.calnolio.sarah.shared.datamodel.app;

public class AppsDataModelGenerator {
}
