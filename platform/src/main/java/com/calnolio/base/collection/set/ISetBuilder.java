package com.calnolio.base.collection.set;

public class ISetBuilder<T> {
}
