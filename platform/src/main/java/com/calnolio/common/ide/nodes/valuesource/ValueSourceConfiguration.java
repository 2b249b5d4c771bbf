package com.calnolio.common.ide.nodes.valuesource;

/** Where a field of a program takes its value from; each source has its own subclass. */
public abstract class ValueSourceConfiguration {
}
