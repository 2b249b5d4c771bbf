package com.calnolio.common.ide.nodes.mainclasses;

public class HelpConfiguration {
}
