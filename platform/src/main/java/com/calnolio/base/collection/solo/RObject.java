package com.calnolio.base.collection.solo;

public class RObject<T> {
}
