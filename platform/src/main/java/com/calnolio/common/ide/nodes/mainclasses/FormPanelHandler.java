package com.calnolio.common.ide.nodes.mainclasses;

public enum FormPanelHandler {
}
