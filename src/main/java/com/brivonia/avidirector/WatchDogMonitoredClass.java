package com.brivonia.avidirector;

/**
 * <P>Marks a class whose thread is watched by the WatchDogTimer. The class registers itself
 * with the WatchDogTimer and resets its timer each time its loop runs.
 *
 * @see WatchDogTimer
 */
public interface WatchDogMonitoredClass
{
}
