package com.calnolio.actor.underthehood.reader;

public class ArgsReader {
}
