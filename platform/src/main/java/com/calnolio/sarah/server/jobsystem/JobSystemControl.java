package com.calnolio.sarah.server.jobsystem;

public class JobSystemControl {
}
