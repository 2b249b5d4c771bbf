package com.calnolio.sarah.server.model.xml;

public abstract class DefaultXMLSequence {
}
