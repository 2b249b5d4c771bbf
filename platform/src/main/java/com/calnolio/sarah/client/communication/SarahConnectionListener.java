package com.calnolio.sarah.client.communication;

public interface SarahConnectionListener {
}
