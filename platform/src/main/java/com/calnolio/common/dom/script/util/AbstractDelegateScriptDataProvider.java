package com.calnolio.common.dom.script.util;

public abstract class AbstractDelegateScriptDataProvider {
}
