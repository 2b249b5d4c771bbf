package com.calnolio.actor;

public enum ActorAddress {
}
