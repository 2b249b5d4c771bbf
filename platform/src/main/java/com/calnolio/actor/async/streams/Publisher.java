package com.calnolio.actor.async.streams;

public class Publisher<T> {
}
