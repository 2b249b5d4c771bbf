package com.calnolio.sarah.client.workspace;

public abstract class SarahWorkspaceManagerDPSectionModel {
}
