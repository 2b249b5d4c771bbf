package com.calnolio.common.ide.nodes;

public class NodeResolver {
}
