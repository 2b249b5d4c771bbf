package com.calnolio.base.collection.listset;

public class WListSet<T> {
}
