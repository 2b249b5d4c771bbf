package com.calnolio.common.ide.nodes.ui.elements;

public class IDETheaterNode {
}
