package com.calnolio.actor.async;

public class Promise<T> {
}
