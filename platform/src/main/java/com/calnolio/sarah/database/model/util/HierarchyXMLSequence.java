package com.calnolio.sarah.database.model.util;

public class HierarchyXMLSequence {
}
