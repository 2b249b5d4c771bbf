package com.calnolio.sarah.shared.container.dom;

public class PersistentDOMNodeUpdateContainer {
}
