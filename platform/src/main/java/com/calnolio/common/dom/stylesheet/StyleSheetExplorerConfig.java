package com.calnolio.common.dom.stylesheet;

import com.calnolio.common.dom.base.section.DOMExplorerConfig;

/** How the tree of a style sheet is shown in its editing section. */
public class StyleSheetExplorerConfig extends DOMExplorerConfig {
}
