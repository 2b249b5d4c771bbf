package com.calnolio.base.collection;

public class Update<T> {
}
