package com.calnolio.common.dom.base.style;

public class StyleableDOMRootNode {
}
