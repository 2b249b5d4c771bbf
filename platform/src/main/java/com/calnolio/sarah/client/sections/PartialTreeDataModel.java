package com.calnolio.sarah.client.sections;

public class PartialTreeDataModel {
}
