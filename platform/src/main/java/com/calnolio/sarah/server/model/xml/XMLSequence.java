package com.calnolio.sarah.server.model.xml;

public class XMLSequence {
}
