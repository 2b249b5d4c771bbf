package com.calnolio.common.dom.script.elements;

public class HelpTopicDescriptionElementWrapper {
}
