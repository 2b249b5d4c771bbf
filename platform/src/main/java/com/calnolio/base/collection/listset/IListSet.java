package com.calnolio.base.collection.listset;

public class IListSet<T> {
}
