package com.calnolio.common.dom.stylesheet.elements;

public class StyleSheet {
}
