package com.calnolio.document.element.component;

public class Component {
}
