package com.calnolio.sarah.client.config;

public class ClientTokenProvider {
}
