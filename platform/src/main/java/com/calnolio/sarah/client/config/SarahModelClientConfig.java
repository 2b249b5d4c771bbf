package com.calnolio.sarah.client.config;

public class SarahModelClientConfig {
}
