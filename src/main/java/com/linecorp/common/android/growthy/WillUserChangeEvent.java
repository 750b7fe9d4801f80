package com.linecorp.common.android.growthy;

/**
 * Handling it sends play time and flushes queued events before the user switch.
 */
final class WillUserChangeEvent extends GrowthyEvent {
	// 특별한 element를 갖지 않습니다.
	// WILL_USER_CHANGE 이벤트임을 알리는 용도로서만 사용합니다.
}
