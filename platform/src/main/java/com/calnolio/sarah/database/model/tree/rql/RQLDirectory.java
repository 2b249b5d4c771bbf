package com.calnolio.sarah.database.model.tree.rql;

public interface RQLDirectory<T> {
}
