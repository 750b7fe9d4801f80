/*
 * One constant, DEFAULT, whose name() becomes the bus identifier.
 */
package com.event.queue;

/**
 * Names an EventQueue; the name is the identifier of its bus.
 */
public enum QueueType {
	DEFAULT
}
