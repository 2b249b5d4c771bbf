package com.calnolio.base.collection;

public class RCollection {
}
