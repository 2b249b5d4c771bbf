package com.calnolio.program;

public class ProgramEnvironment {
}
