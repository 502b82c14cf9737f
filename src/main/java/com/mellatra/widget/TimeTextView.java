/*
 * A TextView that counts down days, hours, minutes and seconds once per second and renders them
 * through a format string parsed as HTML. Values come from setTimes or setEndTime. Start begins
 * the tick chain: run takes off one second, redraws, calls the ticker and reposts itself with
 * View.postDelayed until the count reaches zero, then calls onFinish.
 */
package com.mellatra.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mellatra.lawyer.lib.R;
import com.mellatra.utils.TimeHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TimeTextView extends TextView implements Runnable {

    private long mday;
    private long mhour;
    private long mmin;
    private long msecond;
    private boolean run = false;
    private String outFormat;
    public interface TickerInterface {
        void onTicker(TimeTextView textView);
        void onFinish(TimeTextView textView);
    }

    private TickerInterface Ticker;

    public void setTicker(TickerInterface ticker) {
        Ticker = ticker;
    }

    public void setFormat(String Format){
        this.outFormat = Format;
    }

    /**
     * Layout is [days, hours, minutes, seconds]. setTimes reads indices 0 to 3, so the array needs
     * at least four entries.
     */
    private long[] times;

    public long[] getTimes() {
        return times;
    }
    private Date EndTime;
    public void setEndTime(Date time){
        EndTime=time;
        // The end time is kept so Start can refuse to run once it has passed.
        setTimes(TimeHelper.getCountdown(time));
    }

    public void setTimes(long[] times) {
        this.times = times;
        mday = times[0];
        mhour = times[1];
        mmin = times[2];
        msecond = times[3];
    }

    public TimeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint();
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TimeTextView);
        a.recycle();
    }

    public TimeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mPaint = new Paint();

        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.TimeTextView);

        a.recycle();
    }

    public TimeTextView(Context context) {
        super(context);
    }

    Paint mPaint;

    /**
     * Subtracts one second with borrowing. From 1 day 0:00:00 the seconds go to -1 and become 59,
     * the minutes go to -1 and become 59, the hours go to -1 and become 23, and the days drop to
     * 0, giving 0 days 23:59:59.
     */
    private void ComputeTime() {
        msecond--;
        if (msecond < 0) {
            // 分钟-1
            mmin--;
            msecond = 59;
            if (mmin < 0) {
                // 小时-1
                mmin = 59;
                mhour = mhour - 1;
                if (mhour < 0) {
                    // 天-1
                    mhour = 23;
                    mday = mday - 1;
                }
            }
        }
    }

    public boolean isRun() {
        return run;
    }

    public void setRun(boolean run) {
        this.run = run;
    }
	/**
	 * The run flag keeps a second call from starting another repost chain. The first tick happens
	 * at once, inside this call.
	 */
	public void Start() {
		if (run) return;
        if(EndTime==null || EndTime.getTime()>= System.currentTimeMillis()){
            this.run();
        }
	}

    /**
     * Units equal to zero are left out, but seconds always appear. Numbered specifiers let the
     * format skip arguments, so 0 days, 2 hours, 0 minutes and 5 seconds gives 2小时 followed by the
     * red 5秒 span.
     */
    public String getString() {
        List<String> array = new ArrayList<>();
        if (mday > 0) {
            array.add("%1$s天");
        }
        if (mhour > 0) {
            array.add("%2$s小时");
        }
        if (mmin > 0) {
            array.add("%3$s分钟");
        }
        array.add("<span style='color: red'>%4$s秒</span>");
        String SubFormat = TextUtils.join("", array.toArray());
        String tmp = String.format(SubFormat, mday, mhour, mmin, msecond);
        return tmp;
    }

    private void setText() {
        // The default format ignores the fifth argument, and a custom format can place getString's
        // output with %5$s.
        outFormat = TextUtils.isEmpty(outFormat) ? "还剩%1$s天%2$s小时%3$s分钟%4$s秒" : outFormat;
        String tmp = String.format(outFormat, mday, mhour, mmin, msecond,getString());
        setText(Html.fromHtml(tmp));
    }

    @Override
    public void run() {
        run = true;
        // Stops when the days are negative or every unit is below one, meaning all are zero.
        if (mday < 0 || (mday < 1 && mhour < 1 && mmin < 1 && msecond < 1)) {
            run = false;
            if (Ticker != null) {
                Ticker.onFinish(this);
            }
            msecond = 0;
            setText();
        } else {
            ComputeTime();
            setText();
            if (Ticker != null) {
                Ticker.onTicker(this);
            }
            // The chain ends only through the finish branch above.
            postDelayed(this, 1000);
        }
    }
}
