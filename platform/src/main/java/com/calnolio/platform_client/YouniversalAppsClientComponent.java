package com.calnolio.platform_client;

public class YouniversalAppsClientComponent {
}
