package com.calnolio.common.dom.base.section;

public interface DOMUserActions {
}
