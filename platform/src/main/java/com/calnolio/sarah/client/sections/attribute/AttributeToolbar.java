package com.calnolio.sarah.client.sections.attribute;

public abstract class AttributeToolbar {
}
