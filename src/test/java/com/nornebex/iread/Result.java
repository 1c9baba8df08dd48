/*
 * Implements React Native's Promise for tests. The first resolve or reject counts down a one-shot
 * latch. resolve stores the value, and every reject overload passes into the four-argument one,
 * which keeps only the code. await() idles Robolectric's main looper between short waits, so work
 * posted there can settle the promise; of() creates the promise, makes the call and awaits in one
 * step. A resolved promise leaves code null and a rejected one leaves value null, so a picker
 * cancelled with resolve(null) has both null.
 */
package com.nornebex.iread;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** Test helper: the promise JavaScript would pass, recording how it settled. */
public final class Result implements Promise {
  /**
   * Count 1, so the first settle opens it. Later settles overwrite the fields but leave it at
   * zero.
   */
  private final CountDownLatch settled = new CountDownLatch(1);
  public Object value;
  public String code;

  /** Idles the main looper until the promise settles; fails after ten seconds. */
  public Result await() throws InterruptedException {
    // Idling before each timed wait runs callbacks posted to the main looper, which may be what
    // settles the promise. A settle from another thread ends the timed wait directly.
    for (int i = 0; i < 1000; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (settled.await(10, TimeUnit.MILLISECONDS)) return this;
    }
    throw new AssertionError("promise not settled");
  }

  /** Makes the call with a new promise and waits until it settles. */
  public static Result of(Consumer<Result> call) throws InterruptedException {
    Result result = new Result();
    call.accept(result);
    return result.await();
  }

  public boolean isSettled() {
    // Checks without idling or waiting, so a promise still pending shows false.
    return settled.getCount() == 0;
  }

  @Override public void resolve(Object value) { this.value = value; settled.countDown(); }
  /**
   * Message, error and userInfo are dropped. Overloads without a code record null here, just as a
   * resolve leaves code null.
   */
  @Override public void reject(String code, String message, Throwable error, WritableMap userInfo) {
    this.code = code;
    settled.countDown();
  }
  @Override public void reject(String code, String message) { reject(code, message, null, null); }
  @Override public void reject(String code, Throwable error) { reject(code, null, error, null); }
  @Override public void reject(String code, String message, Throwable error) { reject(code, message, error, null); }
  @Override public void reject(Throwable error) { reject(null, null, error, null); }
  @Override public void reject(Throwable error, WritableMap userInfo) { reject(null, null, error, userInfo); }
  @Override public void reject(String code, WritableMap userInfo) { reject(code, null, null, userInfo); }
  @Override public void reject(String code, Throwable error, WritableMap userInfo) { reject(code, null, error, userInfo); }
  @Override public void reject(String code, String message, WritableMap userInfo) { reject(code, message, null, userInfo); }
  @Override public void reject(String message) { reject(null, message, null, null); }
}
