/*
 * Lets the user pick the wallpaper text color from a hue wheel shown in the preference dialog. The
 * color the dialog opens with comes from the "wallpaper_text_color" key, falling back to the
 * platform's primary_text_dark color. OK copies the wheel's center color into both the app
 * preferences and the default shared preferences, and the neutral button removes the key from
 * both. Inside the picker, touching the ring sets the center color from the touch angle, and
 * touching the center only draws a halo.
 */
package de.ixsatro.slf.prefs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import de.ixsatro.slf.R;
import de.ixsatro.slf.SLApp;

/**
 * Commit a color for the wallpaper text to preferences
 */
public final class ColorChooserPref extends DialogPreference
{
	private final Context mCtx;
	private final SharedPreferences mPrefs;
	private ColorPickerView mColorPicker;
	/**
	 * Color the picker opens with; updated on OK and on reset so that reopening shows the latest
	 * choice.
	 */
	private int mInitialColor;
	
	public ColorChooserPref(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mCtx = context;
		mPrefs = SLApp.getPrefs();
		mInitialColor = mPrefs.getInt("wallpaper_text_color",
				context.getResources().getColor(android.R.color.primary_text_dark));
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		// A new picker is built each time the dialog opens, seeded with mInitialColor, and the
		// neutral button is routed to this class's onClick.
		builder.setView(mColorPicker = new ColorPickerView(getContext(), mInitialColor))
				.setNeutralButton(R.string.reset_to_standard, this);
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		// On cancel nothing is written and mInitialColor keeps its old value, so a color chosen
		// but not confirmed is dropped.
		if(positiveResult)
		{
			mPrefs.edit()
					.putInt("wallpaper_text_color", mInitialColor = mColorPicker.getColor())
					.apply();
			
			// The same color is also written to the default shared preferences, so both stores
			// hold one value.
			PreferenceManager.getDefaultSharedPreferences(getContext())
					.edit()
					.putInt("wallpaper_text_color", mInitialColor = mColorPicker.getColor())
					.apply();
			
			Toast.makeText(mCtx, R.string.msg_restart, Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if(which == DialogInterface.BUTTON_NEUTRAL)
		{
			// Removing the key makes both stores fall back to their defaults, and so does the picker.
			mInitialColor = mCtx.getResources().getColor(android.R.color.primary_text_dark);
			mPrefs.edit()
					.remove("wallpaper_text_color")
					.apply();
			
			PreferenceManager.getDefaultSharedPreferences(getContext())
					.edit()
					.remove("wallpaper_text_color")
					.apply();
			
			Toast.makeText(mCtx, R.string.msg_restart, Toast.LENGTH_LONG).show();
		}
		
		// DialogPreference reports a positive result only for BUTTON_POSITIVE, so after a reset
		// onDialogClosed gets false and writes nothing over the removed key.
		super.onClick(dialog, which);
	}
	
	/**
	 * Color wheel with a center circle showing the chosen color
	 */
	private static class ColorPickerView extends View
	{
		private static final float PI = 3.1415926f;
		private static final int CENTER_X = 100;
		private static final int CENTER_Y = 100;
		private static final int CENTER_RADIUS = 32;
		
		private final Paint mPaint;
		private final Paint mCenterPaint;
		/**
		 * Red sits at both ends so the ring has no seam at angle zero, and interpColor gives red
		 * for both unit 0 and unit 1.
		 */
		private final int[] mColors = {
				Color.RED,
				Color.MAGENTA,
				Color.BLUE,
				Color.CYAN,
				Color.GREEN,
				Color.YELLOW,
				Color.RED,
		};
		
		private final RectF mRect = new RectF();
		
		private boolean mTrackingCenter;
		private boolean mHighlightCenter;
		
		int getColor()
		{
			return mCenterPaint.getColor();
		}
		
		ColorPickerView(Context context, int initialColor)
		{
			super(context);
			
			// The gradient is centered on the origin because onDraw moves the origin to the view's
			// center before drawing.
			SweepGradient s = new SweepGradient(0, 0, mColors, null);
			
			mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mPaint.setShader(s);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(32);
			
			mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mCenterPaint.setColor(initialColor);
			mCenterPaint.setStrokeWidth(5);
		}
	
		protected void onDraw(Canvas canvas)
		{
			// r is 100 - 32*0.5 = 84, so the 32-pixel stroke runs from 68 to 100 and the ring's
			// outer edge touches the 200x200 bounds.
			float r = CENTER_X - mPaint.getStrokeWidth()*0.5f;
			
			canvas.translate(CENTER_X, CENTER_X);
			
			mRect.set(-r, -r, r, r);
			canvas.drawOval(mRect, mPaint);
			canvas.drawCircle(0, 0, CENTER_RADIUS, mCenterPaint);
			
			if(mTrackingCenter)
			{
				// setAlpha changes the paint's color, so the color is saved here and put back
				// after the halo is drawn.
				int c = mCenterPaint.getColor();
				mCenterPaint.setStyle(Paint.Style.STROKE);
				
				if(mHighlightCenter)
					mCenterPaint.setAlpha(0xFF);
				else
					mCenterPaint.setAlpha(0x80);
				
				canvas.drawCircle(0, 0, CENTER_RADIUS + mCenterPaint.getStrokeWidth(), 
						mCenterPaint);

				// Style and color are restored so the next draw fills the center with the chosen
				// color again.
				mCenterPaint.setStyle(Paint.Style.FILL);
				mCenterPaint.setColor(c);
			}
		}
	
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			// The size is always 200x200, whatever the parent offers.
			setMeasuredDimension(CENTER_X*2, CENTER_Y*2);
		}
	
		private int floatToByte(float x)
		{
			return Math.round(x);
		}
		
		private int pinToByte(int n)
		{
			if(n < 0)
				n = 0;
			else if(n > 255)
				n = 255;
			
			return n;
		}
	
		/**
		 * Linear blend of one channel, for example s=0, d=255, p=0.5 gives 0 + round(127.5) = 128.
		 */
		private int ave(int s, int d, float p)
		{
			return s + Math.round(p * (d - s));
		}
	
		/**
		 * Example with seven colors and unit 0.25: p = 1.5, so i = 1 with fraction 0.5, blending
		 * magenta (255,0,255) and blue (0,0,255) into (128,0,255).
		 */
		private int interpColor(int colors[], float unit)
		{
			if(unit <= 0)
				return colors[0];
			else if(unit >= 1)
				return colors[colors.length - 1];
	
			float p = unit * (colors.length - 1);
			int i = (int) p;
			
			p = p - i;
	
			// now p is just the fractional part [0...1) and i is the index
			int c0 = colors[i];
			// i+1 stays in range because unit is below 1 here, so i is at most colors.length - 2.
			int c1 = colors[i+1];
			int a = ave(Color.alpha(c0), Color.alpha(c1), p);
			int r = ave(Color.red(c0), Color.red(c1), p);
			int g = ave(Color.green(c0), Color.green(c1), p);
			int b = ave(Color.blue(c0), Color.blue(c1), p);
	
			return Color.argb(a, r, g, b);
		}
	
		public boolean onTouchEvent(MotionEvent event)
		{
			float x = event.getX() - CENTER_X;
			float y = event.getY() - CENTER_Y;
			// Touches within 32 pixels of the center count as the center circle.
			boolean inCenter = Math.sqrt(x*x + y*y) <= CENTER_RADIUS;
	
			switch(event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				mTrackingCenter = inCenter;
				// A press on the ring has no break and falls through to the move case, so the
				// color is picked right away.
				if(inCenter)
				{
					mHighlightCenter = true;
					invalidate();
					break;
				}
			case MotionEvent.ACTION_MOVE:
				if(mTrackingCenter)
				{
					// The view is redrawn only when the finger crosses the circle's edge.
					if(mHighlightCenter != inCenter)
					{
						mHighlightCenter = inCenter;
						invalidate();
					}
				}
				else
				{
					// atan2 uses screen coordinates, where y grows downward; a touch straight
					// above the center gives -PI/2, so unit is -0.25 + 1 = 0.75, halfway between
					// green and yellow.
					float angle = (float) Math.atan2(y, x);
					
					// need to turn angle [-PI ... PI] into unit [0....1]
					float unit = angle/(2*PI);
					
					if(unit < 0)
						unit += 1;
					
					mCenterPaint.setColor(interpColor(mColors, unit));
					invalidate();
				}
				break;
				
			// Lifting the finger only drops the halo; the color is stored only when the dialog's
			// OK reads getColor.
			case MotionEvent.ACTION_UP:
				if(mTrackingCenter)
				{
					mTrackingCenter = false; // so we draw w/o halo
					
					invalidate();
				}
				break;
			}
			
			// Returning true claims the whole gesture, so move and up events keep arriving.
			return true;
		}
	}
}
