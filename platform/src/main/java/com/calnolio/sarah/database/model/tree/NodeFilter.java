package com.calnolio.sarah.database.model.tree;

public interface NodeFilter {
}
