package com.calnolio.common.dom.script.util;

public class DOMVariableDataProvider {
}
