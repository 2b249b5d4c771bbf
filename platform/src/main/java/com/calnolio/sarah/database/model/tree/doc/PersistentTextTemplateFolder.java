package com.calnolio.sarah.database.model.tree.doc;

public class PersistentTextTemplateFolder {
}
