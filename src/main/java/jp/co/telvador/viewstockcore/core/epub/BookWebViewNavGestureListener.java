/*
 * Turns taps on a BookWebView into calls on its delegate and tracks whether the latest gesture was
 * a double tap. A single tap is sorted by its height in the view into the top fifth, the bottom
 * fifth or the middle, and each case calls its own delegate method. isMutilTap becomes true on
 * double-tap events and returns to false on down, show-press and single-tap callbacks.
 */
package jp.co.telvador.viewstockcore.core.epub;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class BookWebViewNavGestureListener extends GestureDetector.SimpleOnGestureListener {
	BookWebView bookWebView;
	public boolean isMutilTap;
	final ViewConfiguration vc; 
	BookWebViewNavGestureListener(Context context,BookWebView bookWebView)
	{
		super();
		this.bookWebView = bookWebView;
		vc = ViewConfiguration.get(context); 
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		Log.i("book web view ","onDoubleTapEvent");
		isMutilTap = true;
		return true;
	}
	
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		Log.i("book web view ","onDoubleTap");
		isMutilTap = true;
		return true;
	}
	@Override
	public void onLongPress(MotionEvent e) {
	}


	@Override
	public void onShowPress(MotionEvent e)
	{
		Log.i("book web view ","onShowPress");
		isMutilTap  = false;
		super.onShowPress(e);
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		Log.i("book web view ","onSingleTapUp");
		isMutilTap  = false;
		
		// With a height of 1000 the zone is 200, so y 150 hits the top, y 900 the bottom (above
		// 800) and y 500 the middle.
		int touchZoneHeight = bookWebView.getHeight()/5;
		int zoneStartY = (bookWebView.getScrollY());
		
		float y = e.getY();
		if (y < touchZoneHeight)
		{
			bookWebView.getBookWebViewDelege().onTapTopEdge();
		}
		else if (y > bookWebView.getHeight() - touchZoneHeight)
		{
			bookWebView.getBookWebViewDelege().onTopBottomEdge();
		}
		else
		{
			bookWebView.getBookWebViewDelege().onTapMidEdge();
		}
		
		return super.onSingleTapUp(e);
	}
	
	
	@Override
	public boolean onDown(MotionEvent e) {
		super.onDown(e);
		isMutilTap  = false;
		return true;
	}
	
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		Log.i("book web view ","onSingleTapConfirmed");
		isMutilTap  = false;
		return super.onSingleTapConfirmed(e);
	}

	@Override
    public boolean onFling(MotionEvent start, MotionEvent finish, float xVelocity, float yVelocity) 
	{ 
		// A swipe must cover more than ten times the touch slop horizontally, move faster sideways
		// than vertically and exceed the minimum fling velocity; a match is only logged.
		int SWIPE_MIN_DISTANCE = vc.getScaledTouchSlop()*10; 
		int SWIPE_THRESHOLD_VELOCITY = vc.getScaledMinimumFlingVelocity(); 

        if ( (   Math.abs(xVelocity) > Math.abs(yVelocity)   ) &&  //X velocity is greater than Y, swipe left or right
        (   Math.abs( finish.getX()-start.getX() ) > SWIPE_MIN_DISTANCE ) && 
        (   Math.abs(xVelocity) > SWIPE_THRESHOLD_VELOCITY)
        ) 
        { 
            if (xVelocity < 0) 
            { 
                //swipe left
                Log.i("book web view ","right to left");
            } 
            else 
            { 
                //swipe right
                Log.i("book web view ","left  to right");
            } 
        } 
        
        // Returning true reports every fling as handled, whether it matched or not.
        return true; 
    } 
}
