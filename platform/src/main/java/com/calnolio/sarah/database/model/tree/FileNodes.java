package com.calnolio.sarah.database.model.tree;

public class FileNodes {
}
