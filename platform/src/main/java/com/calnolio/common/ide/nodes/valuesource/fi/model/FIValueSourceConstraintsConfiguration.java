package com.calnolio.common.ide.nodes.valuesource.fi.model;

/** What limits the elements a model field offers; each kind of field has its own subclass. */
public abstract class FIValueSourceConstraintsConfiguration {
}
