package com.calnolio.lisa.datawrapper.legacy;

public interface DataType<T> {
}
