package com.calnolio.sarah.client;

public enum SarahClientExtendedState {
}
