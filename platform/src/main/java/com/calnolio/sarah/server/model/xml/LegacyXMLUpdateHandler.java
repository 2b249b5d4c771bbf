package com.calnolio.sarah.server.model.xml;

public interface LegacyXMLUpdateHandler {
}
