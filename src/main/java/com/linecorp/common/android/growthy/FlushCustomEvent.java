package com.linecorp.common.android.growthy;

/**
 * flushCustomEvents never reads the instance, so internal callers pass null instead.
 */
final class FlushCustomEvent extends GrowthyEvent {
	// 특별한 element를 갖지 않습니다.
	// FLUSH_CUSTOM_EVENTS 이벤트임을 알리는 용도로서만 사용합니다.
}
