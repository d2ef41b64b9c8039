/*
 * Draws an animated progress strip: while running, the background color and circles growing from
 * the center step through four colors in repeating 2-second cycles. start records the start time
 * and sets running; stop records the stop time, and draw keeps animating for one more second of
 * finishing before going idle. Each animated frame posts the next invalidation over bounds, which
 * onMeasure sets to the whole measured view. When idle, a single circle sized by the trigger
 * percentage is drawn instead.
 */
package com.drarorel.android.cajreader;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

public class SwipeProgressBar extends FrameLayout {

	private static final Interpolator interpolator = new EaseInterpolator();
	private int color1;
	private int color2;
	private int color3;
	private int color4;
	private long startTime;
	private long stopTime;
	private float triggerPercentage;
	/**
	 * This constructor reads no attributes, so all four colors stay 0 (fully transparent) until
	 * setColorScheme is called.
	 */
	public SwipeProgressBar(Context context)
	{
		super(context);
	}

	public SwipeProgressBar(Context context, AttributeSet attrs)
	{
		super(context,attrs);
		initAttributes(context, attrs, 0);
	}
	
	public SwipeProgressBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context,attrs,defStyle);
		initAttributes(context, attrs, defStyle);
	}
	private void initAttributes(Context context, AttributeSet attributeSet,
			int defStyle) {
		final TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.SwipeProgressBar, defStyle, 0);
		
		// Each default is black, with alpha falling from the first color to the fourth.
		color1 = a.getColor(R.styleable.SwipeProgressBar_spbColor1, 0xB3000000);
		color2 = a.getColor(R.styleable.SwipeProgressBar_spbColor2, 0x80000000);
		color3 = a.getColor(R.styleable.SwipeProgressBar_spbColor3, 0x4D000000);
		color4 = a.getColor(R.styleable.SwipeProgressBar_spbColor4, 0x1A000000);
		a.recycle();
	}
	/**
	 * The radius passed is x, which callers set to half the width, so at an interpolated scale of
	 * 1 the circle spans the full width around its center.
	 */
	private void drawScaledCircle(Canvas canvas,float x,float y, int color, float scale)
	{
		paint.setColor(color);
		canvas.save();
		canvas.translate(x, y);
		float interpolation = interpolator.getInterpolation(scale);
		canvas.scale(interpolation, interpolation);
		canvas.drawCircle(0,0, x, paint);
		canvas.restore();
	}
	private void drawTriggerCircle(Canvas canvas, int width, int height)
	{
		paint.setColor(color1);
		// Called with the center point, so the circle is centered and its radius is half the width
		// times triggerPercentage.
		canvas.drawCircle(width, height, width * triggerPercentage, paint);
	}
	void setBounds(int left,int top, int right, int bottom)
	{
		bounds.left = left;
		bounds.top = top;
		bounds.right = right;
		bounds.bottom = bottom;
	}
	private final Paint paint = new Paint();
	private final RectF rectF = new RectF();
	private Rect bounds = new Rect();
	private boolean running;
	
	@Override
	public void draw(Canvas canvas)
	{
		super.draw(canvas);
		int width = bounds.width();
		int height = bounds.height();
		int cx = width / 2;
		int cy = height / 2;
		boolean drawTriggerWhileFinishing = false;
		int restoreCount = canvas.save();
		canvas.clipRect(bounds);
		
		// stopTime stays positive after stop() until the one-second finish ends, which keeps the
		// animation going after running is cleared.
		if (running || (stopTime > 0))
		{
			long now = AnimationUtils.currentAnimationTimeMillis();
			long duration = 2000L;
			// For example, 4500 ms after start gives cycle 2 and normalizedTime 500; with split 20
			// that makes t 25.
			long normalizedTime = (now - startTime) % duration ;
			long cycle = (now - startTime) / duration;
			float split = (float) duration / 100;
			// position inside the current cycle, 0..100
			float t = (float) normalizedTime / split;
			float animationRate;
			if (!running)
			{
				long finishTime = now - stopTime;
				if (finishTime >= 1000L)
				{
					// Clearing stopTime ends the finish, so later draws fall through to the idle
					// branch.
					stopTime = 0L;
					return;
				}
				drawTriggerWhileFinishing = true;
				// while finishing, hide a band that grows from the center outwards
				animationRate = (float) (finishTime % 1000L) / 10 / 100;
				int halfWidth = width/2;
				float pivot = halfWidth * interpolator .getInterpolation(animationRate);
				rectF.set(cx - pivot, 0, cx + pivot, height);
				canvas.saveLayerAlpha(rectF, 0, 0);
			}
			
			// The first cycle keeps color1 behind the circles; later cycles change the background
			// every quarter of t.
			if (cycle == 0)
			{
				canvas.drawColor(color1);            
			} else
			{
				if (t >= 0 && t < 25)
				{
					canvas.drawColor(color4);
				}else if (t >= 25 && t < 50)
				{
					canvas.drawColor(color1);
				}else if (t >= 50 && t < 75)
				{
					canvas.drawColor(color2);
				}else
				{
					canvas.drawColor(color3);
				}
				
			}
			
			// The windows overlap and later circles paint over earlier ones; at t = 40, for
			// example, the color2 circle is at scale 0.8 and the color3 circle at 0.3 on top of
			// it.
			if ((t >= 0 && t <= 25))
			{
				// Runs from 0.5 at t = 0 to 1.0 at t = 25, carrying on the color1 circle that grew
				// from 0 to 0.5 over t = 75..100 of the previous cycle.
				float scale = (t + 25) * 2 / 100;
				drawScaledCircle(canvas, cx, cy, color1, scale);
			}
			if ((t >= 0 && t <= 50))
			{
				float scale = (float) 2 * t / 100;
				drawScaledCircle(canvas, cx, cy, color2, scale);
			}
			if ((t >= 25 && t <= 75))
			{
				float scale = (t - 25) * 2 / 100;
				drawScaledCircle(canvas, cx, cy, color3, scale);
			}
			if ((t >= 50 && t <= 100))
			{
				
				float scale = (t - 50) * 2 / 100;
				drawScaledCircle(canvas, cx, cy, color4, scale);
			}
			if ((t >= 75 && t <= 100))
			{
				float scale = (t - 75) * 2 / 100;
				drawScaledCircle(canvas, cx, cy, color1, scale);
			}
			if (triggerPercentage > 0 && drawTriggerWhileFinishing)
			{
				// Restoring first drops the finishing layer, so the trigger circle is drawn
				// without the band effect.
				canvas.restoreToCount(restoreCount);
				restoreCount = canvas.save();
				canvas.clipRect(bounds);
				drawTriggerCircle(canvas, cx, cy);
			}
			// Requesting another frame here keeps the animation running without any outside calls.
			ViewCompat.postInvalidateOnAnimation(this, bounds.left, bounds.top, bounds.right, bounds.bottom);
			
		}else
		{
			// When idle, only a percentage in (0, 1] draws the circle.
			if (triggerPercentage > 0 && triggerPercentage <= 1.0)
			{
				drawTriggerCircle(canvas, cx, cy);
			}
		}
		
		canvas.restoreToCount(restoreCount);
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Bounds track the measured size, so drawing and invalidation always cover the whole view.
		setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
	}
	
	public void setColorScheme(int color1, int color2, int color3, int color4)
	{
		this.color1 = color1;
		this.color2 = color2;
		this.color3 = color3;
		this.color4 = color4;
	}
	
	void setTriggerPercentage(float triggerPercentage)
	{
		this.triggerPercentage = triggerPercentage;
		startTime = 0;
		// Only schedules a redraw; the animation itself is not started.
		ViewCompat.postInvalidateOnAnimation(this, bounds.left, bounds.top, bounds.right, bounds.bottom);
	}
	
	public void start()
	{
		// A second start while running is ignored, so the cycle timing is not reset.
		if (!running)
		{
			triggerPercentage = 0;
			startTime = AnimationUtils.currentAnimationTimeMillis();
			running = true;
			postInvalidate();
		}

	}
	
	public void stop()
	{
		// Does nothing unless running, so stopTime marks only a real transition.
		if (running)
		{
			triggerPercentage = 0;
			stopTime = AnimationUtils.currentAnimationTimeMillis();
			running= false;
			postInvalidate();
		}
	}
}
