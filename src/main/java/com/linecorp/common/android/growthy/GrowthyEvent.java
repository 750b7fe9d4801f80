/*
 * Common base type for events; it declares no fields or methods.
 */
package com.linecorp.common.android.growthy;

abstract class GrowthyEvent {
}
