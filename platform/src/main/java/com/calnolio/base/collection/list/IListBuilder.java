package com.calnolio.base.collection.list;

public class IListBuilder<T> {
}
