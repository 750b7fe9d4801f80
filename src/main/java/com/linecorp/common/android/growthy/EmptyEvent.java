/*
 * An event type that carries no data beyond being a GrowthyEvent.
 */
package com.linecorp.common.android.growthy;

final class EmptyEvent extends GrowthyEvent {
}
