/*
 * Wraps an Otto Bus whose identifier is the QueueType's name, for example DEFAULT, while the bus
 * itself does all registering and dispatch.
 */
package com.event.queue;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Otto bus the events of one session travel on: register() a subscriber, post() an event. Events are
 * delivered on the posting thread, from any thread. The session hands it its sender, the object
 * that carries the handled events on to the server; the bus only keeps it.
 */
public class EventQueue extends Bus {
	private Object sender;

	public EventQueue(QueueType type) {
		super(ThreadEnforcer.ANY, type.name());
	}

	public void setSender(Object sender) {
		this.sender = sender;
	}
}
