package com.calnolio.common.ide.nodes.valuesource.fi.model;

public class CurrencyFIValueSourceConstraintsConfiguration {
}
