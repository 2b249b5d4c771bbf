package com.calnolio.sarah.database.model.util;

public interface HierarchyXMLSupport {
}
