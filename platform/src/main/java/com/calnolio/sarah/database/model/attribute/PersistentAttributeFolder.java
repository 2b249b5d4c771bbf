package com.calnolio.sarah.database.model.attribute;

public class PersistentAttributeFolder {
}
