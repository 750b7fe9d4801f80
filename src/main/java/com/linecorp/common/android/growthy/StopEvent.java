package com.linecorp.common.android.growthy;

/**
 * Handling it sends play time, then stops the heartbeat and network listening.
 */
final class StopEvent extends GrowthyEvent {
	// 특별한 element를 갖지 않습니다.
	// TRIGGER 이벤트임을 알리는 용도로서만 사용합니다.
}
