package com.calnolio.lisa.help;

public class HelpProject {
}
