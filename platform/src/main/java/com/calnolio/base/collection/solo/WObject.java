package com.calnolio.base.collection.solo;

public class WObject<T> {
}
