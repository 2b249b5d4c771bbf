package com.calnolio.common.ide.nodes.variables;

public class IDEFieldNode {
}
