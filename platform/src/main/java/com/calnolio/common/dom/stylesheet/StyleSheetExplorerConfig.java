package com.calnolio.common.dom.stylesheet;

public class StyleSheetExplorerConfig {
}
