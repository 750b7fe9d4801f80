package com.linecorp.common.android.growthy;

import android.content.Context;
import android.os.Handler;

import com.linecorp.common.android.growthy.util.GLog;

import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * HeartBeat Api를 일정 주기로 또는 네트워크가 다시 연결될 때 호출 하도록 합니다.
 */
class HeartbeatScheduler implements NetworkReachability.ConnectionListener {
  // 그로시 모듈이 출력하는 로그의 태그 입니다.
  private static final String TAG = "v";

  // HeartBeat를 수행하기 위한 타이머를 관리 합니다.
  private HeartbeatTimer heartbeatTimer;
  // 다음 HeartBeat 호출 시간이 언제 인가를 저장하는 시간 값 입니다.
  private long nextExpireTime;

  // 그로시 세션 인스턴스 입니다.
  private GrowthySession growthy;

  /**
   * nextExpireTime 0 means no heartbeat has run yet; doExpire then anchors the schedule to the
   * current time.
   */
  HeartbeatScheduler(GrowthySession growthy) {
    nextExpireTime = 0;

    GLog.d(TAG, "Create HBScheduler");
    this.growthy = growthy;
    heartbeatTimer = new HeartbeatTimer(this.growthy);
  }

  /**
   * Wakes first, then listens for connectivity changes; stop() undoes both in reverse order.
   */
  public void start() {
    wakeupHeartbeat();
    registerNetworkListener(growthy.getContext());
  }

  public void stop() {
    unregisterNetworkListener(growthy.getContext());
    sleepHeartbeat();
  }

  public boolean isTimerRunning() {
    if (heartbeatTimer != null && heartbeatTimer.isRunning() == true) {
      return true;
    }
    return false;
  }

  /**
   * Going online resumes the heartbeat only while the session is active. Going offline always
   * cancels the timer.
   */
  private void changeNetworkStatus(boolean isOnline) {
    GLog.d(TAG, "changeCurrentNwStatus :[" + isOnline + "]");
    if (isOnline) {
      if (growthy != null && growthy.isActive()) {
        GLog.d(TAG, "Do try to WakeupHeartBeat.");
        wakeupHeartbeat();
      }
    } else {
      GLog.d(TAG, "Do sleepHeartBeat.");
      sleepHeartbeat();
    }
  }

  /**
   * If the due time has passed, sends now and schedules the next one; otherwise schedules the
   * remaining delay. Does nothing while offline or while a timer is pending, so repeated wakeups
   * never schedule twice.
   */
  private void wakeupHeartbeat() {
    // 네트워크 연결 여부를 먼저 확인 한다.
    if (!NetworkReachability.isNetworkConnected()) {
      return;
    }

    if (nextExpireTime < System.currentTimeMillis()) {
      GLog.d(TAG, "nextExipreTime:" + nextExpireTime + ", current:"
          + System.currentTimeMillis());
      if (!isTimerRunning()) {
        GLog.d(TAG, "Timer is NOT running now. - Calls doExpire()");
        doExpire();
      } else {
        GLog.d(TAG, "Timer is running now[1].");
      }
    } else {
      GLog.d(TAG, "nextExipreTime:" + nextExpireTime + ", current:"
          + System.currentTimeMillis());
      if (!isTimerRunning()) {
        GLog.d(TAG, "Timer is NOT running now. - Calls setTimer");
        if (heartbeatTimer != null) {
          heartbeatTimer.schedule(nextExpireTime - System.currentTimeMillis(),
              "ModuleHeartBeat", createHeartbeatTask());
        } else {
          GLog.e(TAG, "HBTimer is empty(null). Skip to setTimer.");
        }
      } else {
        GLog.d(TAG, "Timer is running now[2].");
      }
    }
  }

  // 타이머를 삭제하고 relay interval call을 stop 한다.
  private void sleepHeartbeat() {
    if (heartbeatTimer != null) {
      heartbeatTimer.cancel();
    } else {
      GLog.d(TAG, "HBTimer is empty. skip to call cancelTimer");
    }
  }

  // HeartBeat를 수행하고 타이머를 예약 한다.
  private void doExpire() {
    runHeartbeat();

    GLog.d(TAG, "Calls setTimer");
    if (heartbeatTimer != null) {
      // 120000 ms is the two-minute heartbeat period, also used for nextExpireTime below.
      heartbeatTimer.schedule(120000L,
          "ModuleHeartBeat", createHeartbeatTask());
    } else {
      GLog.e(TAG, "HBTimer is empty(null). Skip to setTimer.");
    }

    // Keeps a fixed cadence from the previous due time, but re-anchors to now once more than one
    // period has been missed. Example: due 1000, now 1500, next due 121000. Due 1000, now 200000,
    // next due 320000.
    if (nextExpireTime == 0) {
      nextExpireTime = System.currentTimeMillis();
    }
    if (nextExpireTime + 120000L < System.currentTimeMillis()) {
      nextExpireTime = System.currentTimeMillis();
    }
    nextExpireTime += 120000L;
    GLog.d(TAG, "timer next expire:" + nextExpireTime);
    GLog.d(TAG, "expire");
  }

  private Runnable createHeartbeatTask() {

    return new Runnable() {

      @Override
      public void run() {
        doExpire();
      }
    };
  }

  private void runHeartbeat() {
    sendHeartbeat();
  }

  // Growthy 서버로 HeartBeat API 호출 합니다.
  public void sendHeartbeat() {
    growthy.getServer().sendHeartbeat(new ServerCommunicater.Listener() {

      @Override
      public void onResultServer(InputStream rawData, int responseCode, Exception e) {
        if (responseCode == 200) {
          GLog.i(TAG, "sendHeartbeat OK");
        } else {
          GLog.e(TAG, "sendHeartbeat NG");
        }
      }
    });
  }

  private void registerNetworkListener(Context context) {
    GLog.d(TAG, "is called.");

    NetworkReachability.addConnectionListener(this);
  }

  private void unregisterNetworkListener(Context context) {
    NetworkReachability.removeConnectionListener(this);
  }

  @Override
  public void onChangeCurNwStat(final boolean isOnline) {
    // Network changes are handled on the main thread, where timer tasks also run.
    Context context = growthy.getContext();
    if (context != null) {
      new Handler(context.getMainLooper()).post(new Runnable() {

        @Override
        public void run() {
          changeNetworkStatus(isOnline);
        }
      });
    }
  }

  /**
   * One-shot timer. Each schedule replaces any pending task with a new Timer thread. isRunning
   * means a task is pending, up to the moment its work starts on the main thread.
   */
  private static class HeartbeatTimer {

    private Timer timer = null;
    private TimerTask timerTask = null;
    GrowthySession growthy = null;

    private HeartbeatTimer(GrowthySession growthy) {
      this.growthy = growthy;
    }

    public boolean isRunning() {
      return (timerTask != null);
    }

    public synchronized void schedule(long delay, String name, final Runnable r) {

      cancel();

      timer = new Timer(name);
      timerTask = new TimerTaskRunner(r);
      timer.schedule(timerTask, delay);
    }

    public synchronized void cancel() {
      if (isRunning()) {
        if (timer != null) {
          timer.cancel();
          timer.purge();
          timer = null;
        }
        timerTask.cancel();
        timerTask = null;
      }
    }

    private class TimerTaskRunner extends TimerTask {

      private Runnable runnable;

      TimerTaskRunner(Runnable r) {
        runnable = r;
      }

      @Override
      public void run() {
        // Frees the Timer thread first. timerTask is cleared on the main thread just before the
        // runnable runs, so isRunning stays true until then and a wakeup in between does not add a
        // second timer. A cancel in between clears it, and the runnable is then skipped.
        if (timer != null) {
          timer.cancel();
          timer.purge();
          timer = null;
        }
        if (growthy == null && timerTask != null) {
          timerTask.cancel();
          timerTask = null;
        } else {
          // 예약된 작업은 메인 스레드에서 실행한다.
          new Handler(growthy.getContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
              if (timerTask == TimerTaskRunner.this) {
                timerTask.cancel();
                timerTask = null;
                runnable.run();
              }
            }
          });
        }
      }
    }
  }
}
