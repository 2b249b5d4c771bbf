package com.calnolio.common.ide.nodes.mainclasses;

public interface DashboardHandler {
}
