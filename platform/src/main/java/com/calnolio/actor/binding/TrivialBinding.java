package com.calnolio.actor.binding;

public class TrivialBinding {
}
