package com.calnolio.sarah.client.view.viewfiltertreemodel;

public interface TreeElementFilter<T> {
}
