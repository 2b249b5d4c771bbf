package com.calnolio.actor;

public class Avatar {
}
