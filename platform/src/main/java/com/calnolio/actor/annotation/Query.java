package com.calnolio.actor.annotation;

public @interface Query {
}
