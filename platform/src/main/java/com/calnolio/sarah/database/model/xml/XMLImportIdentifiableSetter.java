package com.calnolio.sarah.database.model.xml;

public class XMLImportIdentifiableSetter<T, U> {
}
