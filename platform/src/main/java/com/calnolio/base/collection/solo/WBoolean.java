package com.calnolio.base.collection.solo;

public class WBoolean {
}
