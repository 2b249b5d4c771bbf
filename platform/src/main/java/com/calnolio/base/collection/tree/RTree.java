package com.calnolio.base.collection.tree;

public class RTree<T> {
}
