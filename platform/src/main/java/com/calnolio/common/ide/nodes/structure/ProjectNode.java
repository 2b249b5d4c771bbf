package com.calnolio.common.ide.nodes.structure;

public class ProjectNode {
}
