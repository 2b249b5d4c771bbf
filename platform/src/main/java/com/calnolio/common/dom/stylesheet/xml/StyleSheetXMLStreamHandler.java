package com.calnolio.common.dom.stylesheet.xml;

public class StyleSheetXMLStreamHandler {
}
