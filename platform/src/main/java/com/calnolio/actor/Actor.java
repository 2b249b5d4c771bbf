package com.calnolio.actor;

public class Actor {
}
