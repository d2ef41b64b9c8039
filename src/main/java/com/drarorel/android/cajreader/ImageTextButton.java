/*
 * A FrameLayout that draws one drawable and one text string itself in onDraw, placed by
 * textGravity: 1 puts the image above the text, 3 puts it to the left, and 4 draws only the image.
 * The attributes are read once at construction into fields, which onMeasure uses for the size and
 * onDraw uses for the positions. The text color is picked from a color state list by the pressed,
 * selected and enabled state, and a stateful image follows the view's drawable state.
 */
package com.drarorel.android.cajreader;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ImageTextButton extends FrameLayout {

	/**
	 * For any gravity other than 1, 3 or 4, onMeasure reports 0 by 0, and onDraw puts both the
	 * image and the text at the origin.
	 */
	private int textGravity,   // 1-图上文下, 3-图左文右，4-仅图
	imageWidth, imageHeight, textSize, gap;
	private Drawable image;
	private String text;
	private ColorStateList textColor;
	
	/**
	 * The same Paint is reused for every measure and draw; its text size is set once from
	 * textSize.
	 */
	private Paint paint;
	public ImageTextButton(Context context) {
		super(context);
		initAttributes(context, null, 0);
	}

	public ImageTextButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}
	
	public ImageTextButton(Context context, AttributeSet attrs,
	                       int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle);
	}
	
	private void initAttributes(Context context, AttributeSet attrs,
			int defStyle) {		
		paint=new Paint();
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ImageTextButton, defStyle, 0);
		text=a.getString(R.styleable.ImageTextButton_itbText);
		if (text == null) text = "";
		// When an attribute is missing, the defaults are no text, black text, 20 px for the text
		// size and 10 px for the image size and the gap.
		textSize = a.getDimensionPixelSize(R.styleable.ImageTextButton_itbTextSize, 20);
		textGravity = a.getInt(R.styleable.ImageTextButton_itbTextGravity, 1);
		textColor=a.getColorStateList(R.styleable.ImageTextButton_itbTextColor);
		if (textColor == null) textColor = ColorStateList.valueOf(0xff000000);
		image = a.getDrawable(R.styleable.ImageTextButton_itbSrc);
		imageWidth = a.getDimensionPixelSize(R.styleable.ImageTextButton_itbImageWidth,10);
		imageHeight = a.getDimensionPixelSize(R.styleable.ImageTextButton_itbImageHeight,10);
		gap = a.getDimensionPixelSize(R.styleable.ImageTextButton_itbGap,10);
		paint.setTextSize(textSize);
		// A FrameLayout without a background skips onDraw, which draws the image and text here.
		setWillNotDraw(false);
		
		a.recycle();
	}
	
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// A stateful drawable gets the view's current state, and the view is redrawn so the image
		// follows pressed or selected changes.
		if (image != null && image.isStateful())
		{
			image.setState(getDrawableState());
			invalidate();
		}
	}
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (image != null) {
			int imgx=0, imgy=0;
			if (textGravity==1) { //图上文下
				imgx = (getWidth()-imageWidth)/2;
				imgy = getPaddingTop();
			}
			else if (textGravity==3) {  // 图左文右
				imgx = getPaddingLeft();
				imgy = (getHeight()-imageHeight)/2;
			}
			else if (textGravity==4) {  // 仅显示图片
				imgx = (getWidth()-imageWidth)/2;
				imgy = (getHeight()-imageHeight)/2;
			}
			image.setBounds(imgx, imgy, imgx + imageWidth, imgy + imageHeight);
			image.draw(canvas);
		}
		// Starts from the default color, then the first matching state wins in this order:
		// pressed, then selected, then disabled; a state missing from the list gives 0, which is
		// fully transparent.
		paint.setColor(textColor.getDefaultColor());
		if (isPressed()) {
			paint.setColor(textColor.getColorForState(new int[] {android.R.attr.state_pressed, android.R.attr.state_enabled},0));
		}
		else if (isSelected()) {
			paint.setColor(textColor.getColorForState(new int[] {android.R.attr.state_selected, android.R.attr.state_enabled},0));
		}
		else if (!isEnabled()) {
			paint.setColor(textColor.getColorForState(new int[] {-android.R.attr.state_enabled},0));
		}

		int txtx=0, txty=0;
		if (text!=null && textGravity!=4) {
			if (textGravity==1) { //图上文下
				int textLength = (int) paint.measureText(text);
				txtx = (getWidth() - textLength) / 2;
				// drawText takes a baseline y, so the text sits on the inner bottom edge.
				txty = getHeight()-getPaddingBottom();
			}
			else if (textGravity==3) // 图左文右
			{
				txtx = getPaddingLeft() + imageWidth + gap;
				// Rough vertical centring of the baseline, e.g. height 60 and textSize 20 give
				// y=40.
				txty = (getHeight()+textSize)/2;
			}
			canvas.drawText(text, txtx, txty, paint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int measuredHeight = 0, measuredWidth = 0;
		if (textGravity==1) // 图上文下
		{
			// Image, gap and one text line stacked, e.g. 10+20+10 plus padding 4+4 gives 48.
			measuredHeight = imageHeight+textSize+gap+getPaddingTop()+getPaddingBottom();
			measuredWidth = Math.max( (int) paint.measureText(text), imageWidth )+getPaddingLeft()+getPaddingRight();
		}
		else if (textGravity==3) // 图左文右
		{
			measuredHeight = imageHeight+getPaddingTop()+getPaddingBottom();
			// The width is never smaller than the width already measured by FrameLayout.
			measuredWidth = Math.max ( (int) paint.measureText(text)+imageWidth+getPaddingLeft()+getPaddingRight()+gap,getMeasuredWidth());
		}
		else if (textGravity==4)
		{
			measuredHeight = imageHeight+getPaddingTop()+getPaddingBottom();
			measuredWidth = imageWidth+getPaddingLeft()+getPaddingRight();
		}
		setMeasuredDimension(measuredWidth, measuredHeight);
	}
}
