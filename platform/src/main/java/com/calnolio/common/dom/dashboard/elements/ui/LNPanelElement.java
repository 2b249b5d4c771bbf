package com.calnolio.common.dom.dashboard.elements.ui;

public class LNPanelElement {
}
