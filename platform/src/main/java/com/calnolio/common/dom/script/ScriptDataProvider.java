package com.calnolio.common.dom.script;

public abstract class ScriptDataProvider {
}
