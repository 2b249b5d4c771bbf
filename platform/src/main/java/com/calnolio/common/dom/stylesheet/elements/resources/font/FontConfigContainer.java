package com.calnolio.common.dom.stylesheet.elements.resources.font;

public class FontConfigContainer {
}
