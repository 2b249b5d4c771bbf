package com.calnolio.sarah.database.model.tree;

public abstract class DescriptionNode {
}
