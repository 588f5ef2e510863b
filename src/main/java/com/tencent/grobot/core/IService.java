package com.tencent.grobot.core;

/**
 * Marks a service that GRobotManager creates by class name and hands out by its simple name.
 */
public interface IService {
}
