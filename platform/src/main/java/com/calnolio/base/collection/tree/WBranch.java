package com.calnolio.base.collection.tree;

public class WBranch<T> {
}
