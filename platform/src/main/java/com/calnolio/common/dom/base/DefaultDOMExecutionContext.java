package com.calnolio.common.dom.base;

public class DefaultDOMExecutionContext {
}
