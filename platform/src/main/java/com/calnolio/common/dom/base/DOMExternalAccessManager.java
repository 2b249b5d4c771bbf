package com.calnolio.common.dom.base;

public abstract class DOMExternalAccessManager {
}
