package com.calnolio.sarah.database.model.xml;

public class XMLImportIdentifiableLambdaSetter {
}
