package com.calnolio.common.dom.script;

public class ScriptDesignerExplorerConfig {
}
