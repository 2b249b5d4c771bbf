package com.calnolio.base.collection.tree;

public class RNode<T> {
}
