package com.calnolio.sarah.database.model.tree.multidimension;

public abstract class AbstractMultidimensionalTreeConfiguration {
}
