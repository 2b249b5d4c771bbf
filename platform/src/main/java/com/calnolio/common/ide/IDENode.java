package com.calnolio.common.ide;

public class IDENode<T> {
}
