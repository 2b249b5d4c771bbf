package com.calnolio.base.collection.tree;

public class WTree<T> {
}
