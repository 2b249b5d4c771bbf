package com.calnolio.base.collection.solo;

public class IOptional<T> {
}
