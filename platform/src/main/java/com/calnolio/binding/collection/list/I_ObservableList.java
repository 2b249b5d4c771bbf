package com.calnolio.binding.collection.list;

public class I_ObservableList {
}
