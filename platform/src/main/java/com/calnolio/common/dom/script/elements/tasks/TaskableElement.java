package com.calnolio.common.dom.script.elements.tasks;

public class TaskableElement {
}
