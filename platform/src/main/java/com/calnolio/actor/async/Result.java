package com.calnolio.actor.async;

public class Result<T> {
}
