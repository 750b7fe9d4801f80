/*
 * Receives bus events through Otto @Subscribe handlers and turns them into calls on the session's
 * server. Start and stop bracket a session with return time, referrers, advertising ID, play time
 * and the heartbeat. Custom and sequential events are buffered in two bounded queues and sent in
 * batches when a flush arrives. Profile sends share one retry timer and purchase sends share
 * another, while an event batch whose send fails gets its own retry timer, kept in a set until
 * that batch succeeds. Results come back through ServerCommunicater.Listener callbacks, where only
 * response code 200 counts as success.
 */
package com.linecorp.common.android.growthy;

import android.text.TextUtils;

import com.linecorp.common.android.growthy.util.GLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

//Growthy의 주요 이벤트를 관리 합니다.
class EventDispatcher {

  private static final String TAG = "n";

  private GrowthySession growthy;

  private HeartbeatScheduler heartbeatScheduler;

  /**
   * Holds tracked custom events until a flush, with room for 1000; when it is full, enqueueEvent
   * drops the oldest entry to make room.
   */
  private final BlockingQueue<JSONObject> customEventQueue = new LinkedBlockingQueue<JSONObject>(
      1000);
  /**
   * Bounded the same way as the custom queue, but for sequential events.
   */
  private final BlockingQueue<JSONObject> sequentialEventQueue = new LinkedBlockingQueue<JSONObject>(
      1000);

  /**
   * Shared by every profile send, so sendProfile cancels it before each new profile goes out.
   */
  private RetryTimer profileRetryTimer;
  /**
   * Shared by every purchase send, so sendPurchase cancels it before each new purchase goes out.
   */
  private RetryTimer purchaseRetryTimer;

  // 전송에 실패한 이벤트 묶음을 다시 보내기 위한 재시도 타이머들
  private Set<RetryTimer> sendEventsRetryTimers;
  /**
   * A timer sits in its set only while a retry of its batch is scheduled: the send method removes
   * it when the retry runs and adds it back if that attempt fails.
   */
  private Set<RetryTimer> sendSequentialEventsRetryTimers;

  EventDispatcher(GrowthySession growthy) {
    profileRetryTimer = new RetryTimer(3,
        3, RetryTimer.IncreaseMode.MUL,
        60, 20);
    purchaseRetryTimer = new RetryTimer(3,
        3, RetryTimer.IncreaseMode.MUL,
        60, 20);

    sendEventsRetryTimers = new HashSet<RetryTimer>();
    sendSequentialEventsRetryTimers = new HashSet<RetryTimer>();
    this.growthy = growthy;


    // Initialized before the HeartbeatScheduler is built, because the scheduler's start checks
    // NetworkReachability.isNetworkConnected and registers a connection listener.
    NetworkReachability.initialize(growthy.getContext());
    heartbeatScheduler = new HeartbeatScheduler(growthy);
  }

  @com.squareup.otto.Subscribe
  public void start(StartEvent event) {
    if (heartbeatScheduler != null) {
      heartbeatScheduler.start();
    }
    // sendReturnTime runs first and calls markStart, which gives sendPlayTime a non-null start
    // time at the next stop.
    sendReturnTime();
    sendLaunchReferrer();
    sendInstallReferrer();
    sendAdvertisingId();
    // The flush handlers never read their event argument, so null is passed; this sends whatever
    // was queued before start.
    flushAllEvents(null);
  }

  @com.squareup.otto.Subscribe
  public void stop(StopEvent event) {
    sendPlayTime();
    if (heartbeatScheduler != null) {
      heartbeatScheduler.stop();
    }
  }

  // 플레이 시간 계산
  private void sendPlayTime() {
    if (growthy.getStartTime() == null) { // 시작 시간이 없으면 Play Time Time 계산이 안된다.
      GLog.d(TAG, "There isn't any saved playTime instance.");
      return;
    }

    long play_time = growthy.getPlayTime();
    GLog.d(TAG, ">>> PlayTime:" + play_time);

    // Growthy 서버에 플레이 타임 전송
    growthy.getServer().sendPlayTime(play_time, new ServerCommunicater.Listener() {

      @Override
      public void onResultServer(InputStream rawData, int responseCode, Exception e) {
        if (responseCode == 200) {
          GLog.i(TAG, "sendPlayTime OK");
        } else {
          GLog.e(TAG, "sendPlayTime NG");
        }
      }
    });
    // The finish time is saved as soon as the request is issued, without waiting for its result;
    // sendReturnTime clears it again at the next start.
    growthy.saveFinishTime();
  }

  // Return Time을 Growthy 서버에 전송 한다.
  private void sendReturnTime() {
    // Elapsed minutes are read before markStart and clearFinishTime change the saved times.
    long rtime = growthy.getElapsedMinutes();
    // Growthy 서버에 Return Time 전송
    growthy.getServer().sendReturnTime(rtime, new ServerCommunicater.Listener() {
      @Override
      public void onResultServer(InputStream rawData, int responseCode, Exception e) {
        if (responseCode == 200) {
          GLog.i(TAG, "sendReturnTime OK");
        } else {
          GLog.e(TAG, "sendReturnTime NG");
        }
      }
    });
    // 서버 전송 시간을 저장 한다.
    growthy.markStart();
    growthy.clearFinishTime();
  }

  private void sendInstallReferrer() {
    String referrer = growthy.getInstallReferrer();
    if (TextUtils.isEmpty(referrer)) {
      GLog.d(TAG, "Install Referrer does not exist.");
      return;
    }
    // Growthy 서버에 Install Referrer 전송
    growthy.getServer().sendInstallReferrer(referrer, new ServerCommunicater.Listener() {
      @Override
      public void onResultServer(InputStream rawData, int responseCode, Exception e) {
        if (responseCode == 200) {
          GLog.i(TAG, "sendInstallReferrer OK");
          // The referrer is cleared only on 200, so after a failure the stored referrer is sent
          // again at the next start.
          growthy.clearInstallReferrer();
        } else {
          GLog.e(TAG, "sendInstallReferrer NG");
        }
      }
    });
  }

  // Advertising ID 를 Growthy 서버에 전송 한다.
  private void sendAdvertisingId() {
    // The ID, the limit-ad-tracking flag and the request are all handled on a new thread, not the
    // caller's.
    Thread thread = new Thread() {
      @Override
      public void run() {
        final String advertisingId = growthy.getAdvertisingId();
        final boolean limitAdTracking = growthy.isLimitAdTrackingEnabled();
        // Growthy 서버에 AdId 전송
        growthy.getServer().sendAdvertisingId(advertisingId, limitAdTracking,
            new ServerCommunicater.Listener() {
              @Override
              public void onResultServer(InputStream rawData, int responseCode, Exception e) {
                if (responseCode == 200) {
                  GLog.i(TAG, "sendAdvertisingID OK");
                } else {
                  GLog.e(TAG, "sendAdvertisingID NG");
                }
              }
            });
      }
    };
    thread.start();
  }

  // Launch Uri의 tracktype, trackid 정보를 Growthy 서버로 전송합니다.
  private void sendLaunchReferrer() {
    final String tracktype = growthy.getTrackingType();
    final String trackid = growthy.getTrackingId();

    // tracktype, trackid가 없는 정보는 Growthy 서버로 송신할 수 없습니다.
    if (TextUtils.isEmpty(tracktype) || TextUtils.isEmpty(trackid)) {
      GLog.d(TAG, "Launch Uri get-query is not for Growthy.");
      return;
    }

    GLog.d(TAG, "track type : " + tracktype);
    GLog.d(TAG, "track id : " + trackid);

    // Growthy 서버로 tracktype, trackid 전송
    growthy.getServer().sendLaunchReferrer(tracktype, trackid, new ServerCommunicater.Listener() {
      @Override
      public void onResultServer(InputStream rawData, int responseCode, Exception e) {
        if (responseCode == 200) {
          GLog.i(TAG, "sendLaunchReferrer OK");
          // Growthy 서버로 tracktype, trackid 전송 성공한 경우 삭제
          GLog.d(TAG, "Reset Launch Uri.");
          growthy.clearLaunchUri();
        } else {
          GLog.e(TAG, "sendLaunchReferrer NG");
        }
      }
    });
  }

  /**
   * Joins the error body into one string with the line breaks dropped, so "a\nb" becomes "ab". A
   * null stream or any read failure gives an empty string, and the reader is closed in every case.
   */
  private static String readStream(InputStream stream) {
    if (stream == null) {
      return "";
    }
    BufferedReader rd = new BufferedReader(new InputStreamReader(stream));
    StringBuilder sb = new StringBuilder();
    String line;
    try {
      while ((line = rd.readLine()) != null) {
        sb.append(line);
      }
      return sb.toString();
    } catch (Exception e) {
      //ignore
    } finally {
      try {
        rd.close();
      } catch (IOException e) {
        //ignore
      }
    }
    return "";
  }

  @com.squareup.otto.Subscribe
  public void sendProfile(final ProfileEvent event) {
    // Cancels the shared profile retry timer before the fresh send.
    cancelProfileRetry();
    sendProfileData(event.getProfile(), event.isUpdate());
  }

  private void sendProfileData(final JSONObject profile, final boolean update) {
    growthy.getServer().sendProfile(profile, update, new ServerCommunicater.Listener() {
      @Override
      public void onResultServer(InputStream rawData, int responseCode, Exception e) {
        if (responseCode == 200) {
          GLog.i(TAG, "sendProfile OK");
        } else {
          GLog.e(TAG, "sendProfile NG");
          GLog.e(TAG, "sendProfile error response : " + readStream(rawData));

          // On failure, a task that resends the same profile and update flag is scheduled on
          // profileRetryTimer. Each failing retry schedules the next one through this same path.
          TimerTask retryTimerTask = new TimerTask() {
            @Override
            public void run() {
              GLog.i(TAG, "retry sendProfile start");
              sendProfileData(profile, update);
            }
          };
          profileRetryTimer.schedule(retryTimerTask);
        }
      }
    });
  }

  private void cancelProfileRetry() {
    if (profileRetryTimer != null) {
      profileRetryTimer.cancel();
    }
  }

  @com.squareup.otto.Subscribe
  public void sendPurchase(final PurchaseEvent event) {

    // Cancels the shared purchase retry timer before the fresh send.
    cancelPurchaseRetry();
    sendPurchaseData(event.getPurchase());
  }

  private void sendPurchaseData(final JSONObject purchase) {
    growthy.getServer().sendPurchase(purchase, new ServerCommunicater.Listener() {
      @Override
      public void onResultServer(InputStream rawData, int responseCode, Exception e) {
        if (responseCode == 200) {
          GLog.i(TAG, "sendPurchase OK");
        } else {
          GLog.e(TAG, "sendPurchase NG");
          GLog.e(TAG, "sendPurchase Error response : " + readStream(rawData));

          // On failure, a task that resends the same purchase object is scheduled on
          // purchaseRetryTimer, and each failing retry schedules the next.
          TimerTask retryTimerTask = new TimerTask() {
            @Override
            public void run() {
              GLog.i(TAG, "retry sendPurchase start");
              sendPurchaseData(purchase);
            }
          };
          purchaseRetryTimer.schedule(retryTimerTask);
        }
      }
    });
  }

  private void cancelPurchaseRetry() {
    if (purchaseRetryTimer != null) {
      purchaseRetryTimer.cancel();
    }
  }

  /**
   * When the queue is full, take removes the head, which is the oldest event. Then offer adds the
   * new event at the tail without waiting and returns false if there is still no room. Example:
   * with 1000 queued, event 1001 evicts the first one.
   */
  private void enqueueEvent(BlockingQueue<JSONObject> q, JSONObject element) {
    // if the capacity of queue is full
    if (q.remainingCapacity() == 0) {
      // take a element from the head in the queue
      try {
        GLog.d(TAG, "Queue is full. So take queue.");
        q.take();
      } catch (Exception e) {
        GLog.d(TAG, "Exception occurred when you take the queue.");
      }
    }
    if (!q.offer(element)) {
      GLog.d(TAG, "Failed to add the Queue.");
    }
  }

  @com.squareup.otto.Subscribe
  public void trackCustomEvent(ParamsEvent event) {
    try {
      // If toJson throws a JSONException, the event is logged and dropped, not queued.
      JSONObject jsonOBJ = event.toJson();

      enqueueEvent(customEventQueue, jsonOBJ);
    } catch (JSONException e) {

      e.printStackTrace();
      GLog.e(TAG, "JSON exception.", e);
    }
  }

  @com.squareup.otto.Subscribe
  public void flushCustomEvents(FlushCustomEvent event) {
    List<JSONObject> events;
    // The batch is a copy of the queue, taken and then cleared while holding the queue's lock. An
    // empty copy sends nothing.
    synchronized (customEventQueue) {
      events = new ArrayList<JSONObject>(customEventQueue);
      customEventQueue.clear();
    }

    if (events.size() == 0) {
      GLog.d(TAG, "No event to send.");
      return;
    }
    sendCustomEvents(events, null);
  }

  private void sendCustomEvents(final List<JSONObject> events, final RetryTimer retryTimer) {
    // retryTimer is null on the first attempt and set on retries. Removing it here keeps the set
    // limited to timers with a retry still scheduled.
    if (retryTimer != null) {
      sendEventsRetryTimers.remove(retryTimer);
    }

    growthy.getServer().sendEvents(events, new ServerCommunicater.Listener() {
      @Override
      public void onResultServer(InputStream rawData, int responseCode, Exception e) {
        if (responseCode == 200) {
          GLog.i(TAG, "sendEvents OK");
          if (retryTimer != null) {
            retryTimer.cancel();
          }
        } else {
          GLog.e(TAG, "sendEvents NG");
          GLog.e(TAG, "sendEvents error response : " + readStream(rawData));

          // A new timer is created only on a batch's first failure. Later failures reuse it, so
          // one timer follows the batch through all its retries.
          final RetryTimer fixedTimer = retryTimer != null ? retryTimer : new RetryTimer(
              3, 3,
              RetryTimer.IncreaseMode.MUL, 60,
              20);

          TimerTask retryTimerTask = new TimerTask() {
            @Override
            public void run() {
              GLog.i(TAG, "retry sendEvents start");
              // The retry resends the same list object, not a fresh drain of the queue.
              sendCustomEvents(events, fixedTimer);
            }
          };
          fixedTimer.schedule(retryTimerTask);
          sendEventsRetryTimers.add(fixedTimer);

          GLog.i(TAG, "size of mSendEventsRetryTimers is " + sendEventsRetryTimers.size());
        }
      }
    });
  }

  @com.squareup.otto.Subscribe
  public void trackSequentialEvent(SequentialEvent event) {
    try {
      // As in trackCustomEvent, a JSONException means the event is logged and not queued.
      JSONObject jsonOBJ = event.toJson();

      enqueueEvent(sequentialEventQueue, jsonOBJ);
    } catch (JSONException e) {
      e.printStackTrace();
      GLog.e(TAG, "JSON exception.", e);
    }
  }

  @com.squareup.otto.Subscribe
  public void flushSequentialEvents(FlushSequentialEvent event) {
    List<JSONObject> events;
    // Works like flushCustomEvents, but for the sequential queue.
    synchronized (sequentialEventQueue) {
      events = new ArrayList<JSONObject>(sequentialEventQueue);
      sequentialEventQueue.clear();
    }

    if (events.size() == 0) {
      GLog.d(TAG, "No SequentialEvent to send.");
      return;
    }
    sendSequentialEvents(events, null);
  }

  private void sendSequentialEvents(final List<JSONObject> events, final RetryTimer retryTimer) {
    if (retryTimer != null) {
      sendSequentialEventsRetryTimers.remove(retryTimer);
    }

    growthy.getServer().sendSequentialEvents(events, new ServerCommunicater.Listener() {
      @Override
      public void onResultServer(InputStream rawData, int responseCode, Exception e) {
        if (responseCode == 200) {
          GLog.i(TAG, "sendSequentialEvents OK");
          if (retryTimer != null) {
            retryTimer.cancel();
          }
        } else {
          GLog.e(TAG, "sendSequentialEvents NG");
          GLog.e(TAG, "sendSequentialEvents error response : " + readStream(rawData));

          // Same retry scheme as sendCustomEvents, with its own timer set.
          final RetryTimer fixedTimer = retryTimer != null ? retryTimer : new RetryTimer(
              3, 3,
              RetryTimer.IncreaseMode.MUL, 60,
              20);
          TimerTask retryTimerTask = new TimerTask() {
            @Override
            public void run() {
              GLog.i(TAG, "retry sendSequentialEvents start");
              sendSequentialEvents(events, fixedTimer);
            }
          };
          fixedTimer.schedule(retryTimerTask);
          sendSequentialEventsRetryTimers.add(fixedTimer);

          GLog.i(TAG,
              "size of mSendSequentialEventsRetryTimers is "
                  + sendSequentialEventsRetryTimers.size());
        }
      }
    });
  }

  @com.squareup.otto.Subscribe
  public void flushAllEvents(FlushAllEvent event) {
    // Custom events are sent before sequential ones, and each flush returns early when its queue
    // is empty.
    flushCustomEvents(null);
    flushSequentialEvents(null);
  }

  @com.squareup.otto.Subscribe
  public void willUserChangeEvent(WillUserChangeEvent event) {
    GLog.d(TAG, "willUserChangeEvent");

    // Play time and all queued events are sent before the user changes, so they go out ahead of
    // the change.
    sendPlayTime();
    flushAllEvents(null);
  }

  @com.squareup.otto.Subscribe
  public void didUserChangeEvent(EmptyEvent event) {
    GLog.d(TAG, "didUserChangeEvent");

    // After the change, the return time resets the start time, the ad ID is sent again, and one
    // heartbeat is sent at once, outside the scheduler's timer.
    sendReturnTime();
    sendAdvertisingId();
    heartbeatScheduler.sendHeartbeat();
  }
}
