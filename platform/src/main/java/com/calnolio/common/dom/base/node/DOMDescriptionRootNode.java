package com.calnolio.common.dom.base.node;

public class DOMDescriptionRootNode {
}
