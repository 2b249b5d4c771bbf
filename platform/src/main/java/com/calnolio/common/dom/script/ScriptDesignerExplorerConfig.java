package com.calnolio.common.dom.script;

import com.calnolio.common.dom.base.section.DOMExplorerConfig;

/**
 * The explorer configuration of the script designer: how the tree of a script is shown.
 */
public class ScriptDesignerExplorerConfig extends DOMExplorerConfig {
}
