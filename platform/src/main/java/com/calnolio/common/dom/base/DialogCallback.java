package com.calnolio.common.dom.base;

public class DialogCallback<T> {
}
