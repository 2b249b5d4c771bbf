package com.calnolio.sarah.client.sections.attribute;

public class AttributePopupController {
}
