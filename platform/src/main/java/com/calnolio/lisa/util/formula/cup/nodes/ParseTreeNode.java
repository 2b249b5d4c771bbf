package com.calnolio.lisa.util.formula.cup.nodes;

public abstract class ParseTreeNode {
}
