package com.calnolio.base.collection.listset;

public class IListSetBuilder<T> {
}
