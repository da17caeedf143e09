/*
 * Root layout that runs a configured inactivity action after a period with no touches. init reads
 * the timeout and action from PlistProperties and creates a one-shot CountDownTimer only when the
 * timeout is positive and the action is non-empty. Each intercepted touch-down restarts the
 * countdown, onPause cancels it and onResume restarts it. When the countdown ends, the action
 * string goes to TpLinkUtil.tpLinkDetect with the activity. Until init creates a timer, reset,
 * stopTimer and startTimer do nothing.
 */
package com.allalin.androidreader.core;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.util.TpLinkUtil;

public class PublicationRootView extends RelativeLayout {
    private String inactivityAction;
    private TwixlReaderAndroidActivity twixlReaderAndroidActivity;
    private CountDownTimer timer;

    public PublicationRootView(Context context) {
        super(context);
    }

    public PublicationRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PublicationRootView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void init(TwixlReaderAndroidActivity twixlReaderAndroidActivity) {
        TMLog.ed(getClass(), "init");
        this.twixlReaderAndroidActivity = twixlReaderAndroidActivity;

        // An unset timeout returns -1, giving -1000, which the check below rejects; a setting of
        // 30 gives 30000 ms.
        int inactivityTimeoutInMilliSeconds = PlistProperties.getInactivityTimeoutInSeconds() * 1000;
        inactivityAction = PlistProperties.getInactivityAction();
        if (inactivityTimeoutInMilliSeconds > 0 && inactivityAction != null && !inactivityAction.isEmpty()) {
            // The tick interval equals the total length, so onTick has no work and onFinish fires
            // once per start.
            timer = new CountDownTimer(inactivityTimeoutInMilliSeconds, inactivityTimeoutInMilliSeconds) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    executeInactivityAction();
                }
            }.start();
        }
    }

    private void executeInactivityAction() {
        TMLog.ed(getClass(), "executeInactivityAction");
        TpLinkUtil.tpLinkDetect(twixlReaderAndroidActivity, inactivityAction);
    }

    public void onPause() {
        stopTimer();
    }

    public void onResume() {
        reset();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        TMLog.ed(getClass(), "onInterceptTouchEvent");
        // Only ACTION_DOWN resets the countdown, so a whole gesture restarts it once rather than
        // on every move.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            reset();
        }
        // Delegating to super leaves interception unchanged, so child views still get the touch;
        // this view only watches it.
        return super.onInterceptTouchEvent(event);
    }

    private void reset() {
        TMLog.ed(getClass(), "reset");
        // Cancelling before starting makes the countdown begin again from the full timeout instead
        // of carrying on.
        stopTimer();
        startTimer();
    }

    private void stopTimer() {
        TMLog.ed(getClass(), "stopTimer");
        if (timer != null) {
            timer.cancel();
        }
    }

    private void startTimer() {
        TMLog.ed(getClass(), "startTimer");
        if (timer != null) {
            timer.start();
        }
    }
}
