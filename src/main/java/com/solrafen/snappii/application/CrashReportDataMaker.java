package com.solrafen.snappii.application;

public interface CrashReportDataMaker {
    void make();
}
