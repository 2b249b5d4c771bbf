package com.calnolio.common.ide.nodes.valuesource;

public class FIValueSourceConfiguration {
}
