package com.calnolio.common.ide.nodes.ui;

public class IDETheater {
}
