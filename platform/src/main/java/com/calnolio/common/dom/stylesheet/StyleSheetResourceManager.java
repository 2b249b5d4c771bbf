package com.calnolio.common.dom.stylesheet;

public interface StyleSheetResourceManager {
}
