package com.calnolio.sarah.client.apps;

public class ComponentToSwingWrapper {
}
