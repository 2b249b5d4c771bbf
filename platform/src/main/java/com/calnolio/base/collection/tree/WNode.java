package com.calnolio.base.collection.tree;

public class WNode<T> {
}
