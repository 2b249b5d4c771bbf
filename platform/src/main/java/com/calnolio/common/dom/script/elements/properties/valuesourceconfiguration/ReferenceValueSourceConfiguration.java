package com.calnolio.common.dom.script.elements.properties.valuesourceconfiguration;

public class ReferenceValueSourceConfiguration {
}
