package com.calnolio.common.dom.base.io;

public class DefaultDOMXMLStreamHandler {
}
