package com.calnolio.common.dom.script.elements.properties;

public class Variable {
}
