package com.miravo.clip.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

/**
 * Class for the custom Text Bubble
 */
public class TextBubble extends RelativeLayout {

	// The layouts views
	private TextView mTextBubble;
	private TextView mUpArrow;
	private TextView mDownArrow;
	
	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attrs
	 */
	public TextBubble(Context context, AttributeSet attrs) {
		super(context, attrs);

		try {
			General.Log.v();
		} catch (Exception e) {

		}
		
		// In the layout editor nothing is inflated, so every view field stays null and the other
		// methods would throw there.
		if (this.isInEditMode()) return;
			
		configureView(context);
	}

	/**
	 * Method to configure the views.
	 * 
	 * @param context
	 */
	private void configureView(Context context) {

		try {
			General.Log.v();
		} catch (Exception e) {

		}

		// Inflate the layout for this view
		LayoutInflater.from(context).inflate(R.layout.text_bubble, this);

		/* Find the text view and set its font typeface.
		 */
		mTextBubble = (TextView) findViewById(R.id.text);
		mTextBubble.setTypeface(LocalModel.getClipAppTypeface());
		
		/* Set the glyph text for the arrows, the font typeface and size, and
		 * make the arrows invisible.
		 */
		mUpArrow = (TextView) findViewById(R.id.up_arrow);
		mUpArrow.setTypeface(LocalModel.getClipAppTypeface());
		mUpArrow.setText(context.getResources().getString(R.string.icon_carrot_up));
		mUpArrow.setTextSize(15.0f);
		// Both arrows start hidden. The showUpArrow and showDownArrow methods make them visible.
		mUpArrow.setVisibility(View.INVISIBLE);
		mDownArrow = (TextView) findViewById(R.id.down_arrow);
		mDownArrow.setTypeface(LocalModel.getClipAppTypeface());
		mDownArrow.setText(context.getResources().getString(R.string.icon_carrot_down));
		mDownArrow.setTextSize(15.0f);
		mDownArrow.setVisibility(View.INVISIBLE);
	}

	/**
	 * Method to set the text to display in the bubble.
	 * 
	 * @param text
	 */
	public void setText(CharSequence text) {

		try {
			General.Log.v();
		} catch (Exception e) {

		}

		// Set the text
		mTextBubble.setText(text);
	}
	
	/**
	 * Method to show the UP arrow
	 * @param show
	 */
	public void showUpArrow(boolean show) {
		
		try {
			General.Log.v();
		} catch (Exception e) {

		}
		
		mUpArrow.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * Method to left justify the UP arrow with the text bubble.
	 */
	public void leftJustifyUpArrow() {
		
		try {
			General.Log.v();
		} catch (Exception e) {

		}

		// The up arrow sits flush with the top edge and 20 pixels in from the start of the text.
		leftJustify(mUpArrow, 0, 20);
	}
	
	/**
	 * Method to right justify the UP arrow with the text bubble.
	 */
	public void rightJustifyUpArrow() {
		
		try {
			General.Log.v();
		} catch (Exception e) {

		}

		rightJustify(mUpArrow, 0, 20);
	}
	
	/**
	 * Method to center justify the UP arrow with the text bubble.
	 */
	public void centerJustifyUpArrow() {
		
		try {
			General.Log.v();
		} catch (Exception e) {

		}

		centerJustify(mUpArrow);
	}

	/**
	 * Method to show the DOWN arrow
	 * @param show
	 */
	public void showDownArrow(boolean show) {
		
		try {
			General.Log.v();
		} catch (Exception e) {

		}
		
		mDownArrow.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * Method to left justify the DOWN arrow with the text bubble.
	 */
	public void leftJustifyDownArrow() {
		
		try {
			General.Log.v();
		} catch (Exception e) {

		}

		// A negative top margin pulls the down arrow up by 10 pixels, or by 15 when
		// LocalModel.getHeight() is 2392 or more.
		leftJustify(mDownArrow, ((LocalModel.getHeight() < 2392.0f) ? -10 : -15), 20);
	}
	
	/**
	 * Method to right justify the DOWN arrow with the text bubble.
	 */
	public void rightJustifyDownArrow() {
		
		try {
			General.Log.v();
		} catch (Exception e) {

		}

		rightJustify(mDownArrow, ((LocalModel.getHeight() < 2392.0f) ? -10 : -15), 20);
	}
	
	/**
	 * Method to center justify the DOWN arrow with the text bubble.
	 */
	public void centerJustifyDownArrow() {
		
		try {
			General.Log.v();
		} catch (Exception e) {

		}

		centerJustify(mDownArrow);
	}
	
	/**
	 * Method to left justify an arrow view to the text bubble.
	 * 
	 * @param arrow
	 * @param topMargin
	 * @param leftMargin
	 */
	private void leftJustify(TextView arrow, int topMargin, int leftMargin) {
		
		try {
			General.Log.v();
		} catch (Exception e) {

		}
		
		// Position the arrow from the start
		MarginLayoutParams marginParams = (MarginLayoutParams) arrow.getLayoutParams();
		// setMargins takes raw pixels, not dp. Both casts refer to the same params object, and the
		// second cast needs the arrow's parent to be a RelativeLayout.
		marginParams.setMargins(leftMargin, topMargin, 0, 0);
		LayoutParams imageLayoutParams = (LayoutParams) arrow.getLayoutParams();
		// addRule adds to the existing rules. An ALIGN_END or CENTER_HORIZONTAL set by an earlier
		// call stays, because nothing here removes it.
		imageLayoutParams.addRule(ALIGN_START, R.id.text);
		arrow.setLayoutParams(imageLayoutParams);
	}
	
	/**
	 * Method to right justify the arrow with the text bubble.
	 */
	private void rightJustify(TextView arrow, int topMargin, int rightMargin) {
		
		try {
			General.Log.v();
		} catch (Exception e) {

		}

		// Position the arrow from the end
		MarginLayoutParams marginParams = (MarginLayoutParams) arrow.getLayoutParams();
		marginParams.setMargins(0, topMargin, rightMargin, 0);
		LayoutParams layoutParams = (LayoutParams) arrow.getLayoutParams();
		layoutParams.addRule(ALIGN_END, R.id.text);
		arrow.setLayoutParams(layoutParams);
	}
	
	/**
	 * Method to center justify the arrow with the text bubble.
	 */
	private void centerJustify(TextView arrow) {
		
		try {
			General.Log.v();
		} catch (Exception e) {

		}
		
		// Center the arrow horizontally
		LayoutParams layoutParams = (LayoutParams) arrow.getLayoutParams();
		// For CENTER_HORIZONTAL the second argument only has to be non-zero, so the arrow is
		// centered in its parent, not against the text view. Earlier margins are kept.
		layoutParams.addRule(CENTER_HORIZONTAL, R.id.text);
		arrow.setLayoutParams(layoutParams);
	}
}
