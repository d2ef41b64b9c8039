/*
 * A two-segment selector drawn entirely in onDraw: a rounded background left_w + right_w wide, a
 * highlighted segment and two text labels. sel is the segment currently drawn as selected and
 * mDesSel is the target. While they differ, each frame moves the highlight 10 pixels through
 * animation and calls invalidate, and once the end is reached sel takes mDesSel's value. Releasing
 * a touch picks the segment from the x position, starts the slide and tells the listener.
 */
package com.drarorel.android.agencylibrary.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.drarorel.android.agencylibrary.R;

public class TopButton extends LinearLayout {

	private Context mContext;
	private String left_txt, right_txt;
	private int left_w, right_w, radius, animation;
	/**
	 * sel is the settled selection, 0 for left and 1 for right; it also picks which label gets the
	 * selected text colour.
	 */
	private int height, width, textColor, textColors, textSize, sel = 0;
	private int mColorS;
	/**
	 * Target selection; it equals sel once any slide has finished.
	 */
	private int mDesSel = -1;
	private OnTopButtonClickListener mLis;

	/**
	 * init also sets mContext, so the assignment after it only repeats it.
	 */
	public TopButton(Context context) {
		super(context);
		init(context, null);
		mContext = context;
	}

	public TopButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
		mContext = context;
	}

	public TopButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
		mContext = context;
	}
	
	public void setOnTopButtonClickListener(OnTopButtonClickListener l){
		mLis=l;
	}

	@SuppressLint("Recycle")
	private void init(Context context, AttributeSet attrs) {
		mContext = context;
		// A LinearLayout without a background skips onDraw unless told otherwise.
		setWillNotDraw(false);
		animation = 0;
		TypedArray t = context.obtainStyledAttributes(attrs,
				R.styleable.topButtonattr);
		try {
			// Defaults when an attribute is absent: radius 5 px, text 16sp converted to pixels,
			// widths 0 and opaque black colours.
			this.radius = t.getDimensionPixelSize(R.styleable.topButtonattr_tb_e_radius, 5);
			this.textSize = t.getDimensionPixelSize(R.styleable.topButtonattr_tb_h_text_size,
					(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
							16, getResources().getDisplayMetrics()));
			this.left_w = t.getDimensionPixelSize(R.styleable.topButtonattr_tb_c_left_width, 0);
			this.right_w = t.getDimensionPixelSize(R.styleable.topButtonattr_tb_d_right_width, 0);
			this.textColor = t.getColor(R.styleable.topButtonattr_tb_f_text_color, 0xFF000000);
			this.mColorS = t.getColor(R.styleable.topButtonattr_tb_i_selected_bg_color, 0xFF000000);
			this.mColor = t.getColor(R.styleable.topButtonattr_tb_j_bg_color, 0xFF000000);
			// Labels not given in the layout are empty, since drawBtn draws both.
			this.left_txt=t.hasValue(R.styleable.topButtonattr_tb_a_left_text) ? t.getString(R.styleable.topButtonattr_tb_a_left_text) : "";
			this.right_txt=t.hasValue(R.styleable.topButtonattr_tb_b_right_text) ? t.getString(R.styleable.topButtonattr_tb_b_right_text) : "";
			this.sel=t.getInt(R.styleable.topButtonattr_tb_k_selection,0);
			this.textColors=t.getColor(R.styleable.topButtonattr_tb_g_selected_text_color, 0xFF000000);
			t.recycle();
		} catch (Exception e) {
			System.out.println("error " + e.getMessage());
		}
		// Starting with target equal to current means the first draw shows the settled highlight
		// with no slide.
		mDesSel = sel;
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawBtn(canvas);
	}

	/**
	 * Labels are coloured by sel, not mDesSel, so their colours switch only after the slide ends.
	 */
	private void drawBtn(Canvas canvas) {
		Paint p = new Paint();
		Rect rect = new Rect(0, 0, left_w + right_w, height);//矩形区域
		RectF rectF = new RectF(rect);
		p.setColor(mColor);
		p.setAntiAlias(true);
		canvas.drawRoundRect(rectF, radius, radius, p);
	
		p.setColor(mColorS);
		if (mDesSel == this.sel) {
			rect = new Rect(sel == 0 ? 0 : left_w, 0,
					sel == 0 ? left_w : left_w + right_w, height);
			rectF = new RectF(rect);
			canvas.drawRoundRect(rectF, radius, radius, p);
		} else if (mDesSel == 1) {//right
			drawRightBtn(canvas, rect, rectF, p);
		} else {//left
			drawLeftBtn(canvas, rect, rectF, p);
		}
		
		p.setColor(sel == 0 ? textColors : textColor);
		p.setTextSize(textSize);
		// Each character is taken as textSize wide to centre the text: left_w 200, two characters
		// and textSize 40 give x = 100 - 40 = 60, and the baseline sits textSize/2 below the
		// middle.
		canvas.drawText(left_txt,
				left_w / 2 - left_txt.length() * textSize / 2, height / 2
						+ textSize / 2, p);
		p.setColor(sel == 1 ? textColors : textColor);
		canvas.drawText(right_txt, left_w + right_w / 2 - right_txt.length()
				* textSize / 2, height / 2 + textSize / 2, p);
	}

	/**
	 * After a tap on the right, animation starts at right_w and the highlight [animation -
	 * right_w, animation] slides right. With both widths 200 it goes [0,200], [10,210] and so on
	 * to [190,390], and at 400 sel becomes 1. invalidate always requests another frame, and that
	 * frame draws the settled highlight. The first branch grows a highlight from x = 0 when
	 * animation starts below right_w.
	 */
	private void drawRightBtn(Canvas canvas, Rect rect, RectF rectF, Paint p) {
		System.out.println("drawRightBtn");

		if (animation < right_w) {
			rect = new Rect(0, 0, animation, height);
			rectF = new RectF(rect);
			canvas.drawRoundRect(rectF, radius, radius, p);
			animation += 10;
		} else if (animation < left_w + right_w) {
			rect = new Rect(animation - right_w, 0, animation, height);
			rectF = new RectF(rect);
			canvas.drawRoundRect(rectF, radius, radius, p);
			animation += 10;
		} else {
			sel = mDesSel;
		}
		
		
		invalidate();
	}

	/**
	 * After a tap on the left, animation starts at left_w + right_w. With both widths 200 the
	 * second branch draws [200,400], then [190,390] and so on to [10,210], and at 200 sel becomes
	 * 0. The first branch applies only while animation exceeds twice left_w.
	 */
	private void drawLeftBtn(Canvas canvas, Rect rect, RectF rectF, Paint p) {
			
		if (animation > left_w * 2) {
			rect = new Rect(right_w,0,animation, height);
			rectF = new RectF(rect);
			canvas.drawRoundRect(rectF, radius, radius, p);
			
			animation -= 10;
		} else if (animation > left_w) {
			rect = new Rect(animation - left_w,0,animation, height);
			rectF = new RectF(rect);
			canvas.drawRoundRect(rectF, radius, radius, p);

			animation -= 10;
		} else {
			sel = mDesSel;
		}
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The spec sizes are taken whatever the measure mode, so an unspecified spec can give 0
		// and nothing visible is drawn.
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(widthSize, heightSize);
		height = heightSize;
		width = widthSize;
	}

	/**
	 * Only the target changes; animation keeps its last value, so the slide continues from
	 * wherever the previous one stopped.
	 */
	public void setSelected(int pos) {
		if (sel != pos) {
			mDesSel = pos;
			invalidate();
		}
	}

	public interface OnTopButtonClickListener {
		/**
		 * pos is 0 for the left segment and 1 for the right.
		 */
		public void Onclick(int pos);
	}
	

	private int mColor;

	/**
	 * Returning true claims every touch stream, so ACTION_UP is delivered; releasing at x up to
	 * left_w picks the left segment. The listener is called right away, before the slide finishes.
	 * Tapping the already selected segment makes target and current equal, so the highlight is
	 * drawn settled with no slide.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_UP:
			if(event.getX()<=left_w){
				animation = right_w+left_w;
				mDesSel=0;
			}else {
				animation = right_w;
				mDesSel=1;
			}
				
			invalidate();
			if(mLis!=null)mLis.Onclick(this.mDesSel);
			break;
		}
		return true;
	}

}
