package com.linecorp.common.android.growthy;

/**
 * Handling it starts the heartbeat, sends session reports, and flushes queued events.
 */
final class StartEvent extends GrowthyEvent {
	// 특별한 element를 갖지 않습니다.
	// TRIGGER 이벤트임을 알리는 용도로서만 사용합니다.
}
