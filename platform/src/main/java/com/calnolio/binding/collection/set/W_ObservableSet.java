package com.calnolio.binding.collection.set;

public class W_ObservableSet<T> {
}
