package com.miravo.clip.library.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.miravo.clip.library.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A ListView whose rows can be swiped away. The list asks its OnDismissCallback to remove
 * the swiped row; the callback may hand back an Undoable, which the undo popup either undoes
 * (button pressed) or discards (popup timed out, another row swiped, or discardUndo()).
 */
public class EnhancedListView extends ListView {

	/**
	 * Removes the row at the given position from the adapter's data.
	 * Returns an Undoable to offer the user an undo, or null.
	 */
	public interface OnDismissCallback {
		Undoable onDismiss(EnhancedListView listView, int position);
	}

	/**
	 * Decides whether the row at the given position may be swiped at all.
	 */
	public interface OnShouldSwipeCallback {
		boolean onShouldSwipe(EnhancedListView listView, int position);
	}

	/**
	 * The undo of one dismiss. undo() puts the row back; discard() is called when
	 * the dismiss becomes final.
	 */
	public static abstract class Undoable {

		public abstract void undo();

		public void discard() {
		}
	}

	/**
	 * How the undo popup offers its undo: one popup for the last dismiss only.
	 */
	public enum UndoStyle {
		SINGLE_POPUP
	}

	/**
	 * The direction in which rows can be swiped: towards the start of the line
	 * (left, or right in a right-to-left layout).
	 */
	public enum SwipeDirection {
		START
	}

	private class PendingDismissData implements Comparable<PendingDismissData> {

		public int position;
		public View view;

		PendingDismissData(int position, View view) {
			this.position = position;
			this.view = view;
		}

		@Override
		public int compareTo(PendingDismissData other) {
			// Sort by descending position, so removing a row does not move the ones still to remove
			return other.position - position;
		}
	}

	private class HideUndoPopupHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == mValidDelayedMsgId) {
				discardUndo();
			}
		}
	}

	// Settings
	private float mSlop;
	private int mMinFlingVelocity;
	private int mMaxFlingVelocity;
	private long mAnimationTime;
	private boolean mSwipeEnabled = false;
	private OnDismissCallback mDismissCallback;
	private OnShouldSwipeCallback mShouldSwipeCallback;
	private SwipeDirection mSwipeDirection = SwipeDirection.START;
	private UndoStyle mUndoStyle = UndoStyle.SINGLE_POPUP;
	private int mUndoHideDelay = 5000;
	private boolean mRequireTouchBeforeDismiss = true;

	// Undo
	private final List<Undoable> mUndoActions = new ArrayList<Undoable>();
	private PopupWindow mUndoPopup;
	private Button mUndoButton;
	private int mValidDelayedMsgId;
	private Handler mHideUndoHandler = new HideUndoPopupHandler();

	// Swipe state
	private int mViewWidth = 1;
	private float mDownX;
	private boolean mSwiping;
	private View mSwipeDownView;
	private int mDownPosition = INVALID_POSITION;
	private VelocityTracker mVelocityTracker;

	// Dismiss animations
	private final List<PendingDismissData> mPendingDismisses = new ArrayList<PendingDismissData>();
	private int mDismissAnimationRefCount = 0;

	public EnhancedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {

		ViewConfiguration vc = ViewConfiguration.get(context);
		mSlop = getResources().getDimension(R.dimen.elv_touch_slop);
		mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
		mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		mAnimationTime = context.getResources().getInteger(android.R.integer.config_shortAnimTime);

		// Create the undo popup
		View undoView = LayoutInflater.from(context).inflate(R.layout.elv_undo_popup, null);
		mUndoButton = (Button) undoView.findViewById(R.id.undo);
		mUndoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mUndoActions.isEmpty()) {
					// SINGLE_POPUP: only the last dismiss is kept
					mUndoActions.get(0).undo();
					mUndoActions.clear();
				}
				if (mUndoPopup.isShowing()) {
					mUndoPopup.dismiss();
				}
				mValidDelayedMsgId++;
			}
		});
		mUndoButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The user is pressing undo: a pending timeout must not discard it
				mValidDelayedMsgId++;
				return false;
			}
		});
		mUndoPopup = new PopupWindow(undoView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
		mUndoPopup.setAnimationStyle(R.style.elv_fade_animation);
	}

	/**
	 * Lets the user swipe rows away. A dismiss callback must be set.
	 */
	public void enableSwipeToDismiss() {
		mSwipeEnabled = true;
	}

	/**
	 * Stops the user from swiping rows away.
	 */
	public void disableSwipeToDismiss() {
		mSwipeEnabled = false;
	}

	public void setDismissCallback(OnDismissCallback dismissCallback) {
		mDismissCallback = dismissCallback;
	}

	public void setShouldSwipeCallback(OnShouldSwipeCallback shouldSwipeCallback) {
		mShouldSwipeCallback = shouldSwipeCallback;
	}

	public void setSwipeDirection(SwipeDirection direction) {
		mSwipeDirection = direction;
	}

	public void setUndoStyle(UndoStyle undoStyle) {
		mUndoStyle = undoStyle;
	}

	/**
	 * Sets the time in milliseconds after which the undo popup hides and the undo is discarded.
	 */
	public void setUndoHideDelay(int hideDelay) {
		mUndoHideDelay = hideDelay;
	}

	/**
	 * If true, the undo popup's hide delay only starts with the user's next touch on the list;
	 * if false, it starts as soon as the popup is shown.
	 */
	public void setRequireTouchBeforeDismiss(boolean requireTouchBeforeDismiss) {
		mRequireTouchBeforeDismiss = requireTouchBeforeDismiss;
	}

	/**
	 * Makes every pending dismiss final (calls discard() on its Undoable) and hides the undo popup.
	 */
	public void discardUndo() {
		for (Undoable undoable : mUndoActions) {
			undoable.discard();
		}
		mUndoActions.clear();
		if (mUndoPopup.isShowing()) {
			mUndoPopup.dismiss();
		}
	}

	private boolean isSwipeDirectionValid(float deltaX) {
		int rtlSign = 1;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
				rtlSign = -1;
			}
		}
		switch (mSwipeDirection) {
			case START:
			default:
				return rtlSign * deltaX < 0;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		if (!mSwipeEnabled) {
			return super.onTouchEvent(ev);
		}

		// Start the popup's hide delay with this touch if that waits for one
		if (mRequireTouchBeforeDismiss && mUndoPopup.isShowing()) {
			mHideUndoHandler.sendMessageDelayed(mHideUndoHandler.obtainMessage(mValidDelayedMsgId), mUndoHideDelay);
		}

		// Width of the list, for the swipe distances
		if (mViewWidth < 2) {
			mViewWidth = getWidth();
		}

		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				// Find the row under the finger (headers and footers are not swiped)
				int listPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
				int position = listPosition - getHeaderViewsCount();
				int count = getCount() - getHeaderViewsCount() - getFooterViewsCount();
				if (listPosition != INVALID_POSITION && position >= 0 && position < count) {
					if (mShouldSwipeCallback == null || mShouldSwipeCallback.onShouldSwipe(this, position)) {
						mSwipeDownView = getChildAt(listPosition - getFirstVisiblePosition());
						mDownX = ev.getX();
						mDownPosition = position;
						mVelocityTracker = VelocityTracker.obtain();
						mVelocityTracker.addMovement(ev);
					}
				}
				super.onTouchEvent(ev);
				return true;
			}

			case MotionEvent.ACTION_MOVE: {
				if (mVelocityTracker == null) {
					break;
				}
				mVelocityTracker.addMovement(ev);
				float deltaX = ev.getX() - mDownX;
				if (isSwipeDirectionValid(deltaX)) {
					// Keep a parent (e.g. a drawer) from taking the swipe over
					ViewParent parent = getParent();
					if (parent != null) {
						parent.requestDisallowInterceptTouchEvent(true);
					}
					if (!mSwiping && Math.abs(deltaX) > mSlop) {
						mSwiping = true;
						// Cancel the list's own handling of the touch (row highlight, click)
						MotionEvent cancelEvent = MotionEvent.obtain(ev);
						cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
						super.onTouchEvent(cancelEvent);
						cancelEvent.recycle();
					}
				} else {
					// Moving the wrong way: act as if the touch started here
					mDownX = ev.getX();
					deltaX = 0;
				}
				if (mSwiping) {
					mSwipeDownView.setTranslationX(deltaX);
					mSwipeDownView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / mViewWidth)));
					return true;
				}
				break;
			}

			case MotionEvent.ACTION_UP: {
				if (mVelocityTracker == null) {
					break;
				}
				float deltaX = ev.getX() - mDownX;
				mVelocityTracker.addMovement(ev);
				mVelocityTracker.computeCurrentVelocity(1000);
				float velocityX = Math.abs(mVelocityTracker.getXVelocity());
				float velocityY = Math.abs(mVelocityTracker.getYVelocity());
				boolean dismiss = false;
				if (mSwiping && Math.abs(deltaX) > mViewWidth / 2) {
					dismiss = true;
				} else if (mSwiping && mMinFlingVelocity <= velocityX && velocityX <= mMaxFlingVelocity && velocityY < velocityX
						&& isSwipeDirectionValid(mVelocityTracker.getXVelocity()) && Math.abs(deltaX) >= mViewWidth * 0.2f) {
					dismiss = true;
				}
				if (dismiss) {
					slideOutView(mSwipeDownView, mDownPosition, deltaX > 0);
				} else if (mSwiping) {
					// Not far enough: put the row back
					mSwipeDownView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
				}
				boolean swiping = mSwiping;
				resetSwipe();
				if (swiping) {
					return true;
				}
				break;
			}

			case MotionEvent.ACTION_CANCEL: {
				if (mSwiping) {
					mSwipeDownView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
				}
				resetSwipe();
				break;
			}
		}
		return super.onTouchEvent(ev);
	}

	private void resetSwipe() {
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
		}
		mVelocityTracker = null;
		mDownX = 0;
		mSwipeDownView = null;
		mDownPosition = INVALID_POSITION;
		mSwiping = false;
	}

	/**
	 * Slides the swiped row out of the list, then collapses it and hands it to the dismiss callback.
	 */
	private void slideOutView(final View view, final int position, boolean toRight) {

		synchronized (mPendingDismisses) {
			++mDismissAnimationRefCount;
		}
		view.animate().translationX(toRight ? mViewWidth : -mViewWidth).alpha(0).setDuration(mAnimationTime)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						view.animate().setListener(null);
						performDismiss(view, position);
					}
				});
	}

	private void performDismiss(final View dismissView, final int dismissPosition) {

		final ViewGroup.LayoutParams lp = dismissView.getLayoutParams();
		final int originalLayoutHeight = lp.height;
		int originalHeight = dismissView.getHeight();

		ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(mAnimationTime);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				boolean noAnimationLeft;
				synchronized (mPendingDismisses) {
					--mDismissAnimationRefCount;
					noAnimationLeft = mDismissAnimationRefCount == 0;
				}
				if (noAnimationLeft) {
					// No dismiss is animating any more: hand all of them to the callback
					Collections.sort(mPendingDismisses);
					for (PendingDismissData dismiss : mPendingDismisses) {
						if (mUndoStyle == UndoStyle.SINGLE_POPUP) {
							// A new dismiss makes the one offered before final
							for (Undoable undoable : mUndoActions) {
								undoable.discard();
							}
							mUndoActions.clear();
						}
						Undoable undoable = mDismissCallback.onDismiss(EnhancedListView.this, dismiss.position);
						if (undoable != null) {
							mUndoActions.add(undoable);
						}
						mValidDelayedMsgId++;
					}

					if (!mUndoActions.isEmpty()) {
						showUndoPopup();
					}

					// Give the (recycled) row views their looks back
					for (PendingDismissData pendingDismiss : mPendingDismisses) {
						pendingDismiss.view.setAlpha(1f);
						pendingDismiss.view.setTranslationX(0);
						ViewGroup.LayoutParams layoutParams = pendingDismiss.view.getLayoutParams();
						layoutParams.height = originalLayoutHeight;
						pendingDismiss.view.setLayoutParams(layoutParams);
					}
					mPendingDismisses.clear();
				}
			}
		});
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				lp.height = (Integer) valueAnimator.getAnimatedValue();
				dismissView.setLayoutParams(lp);
			}
		});

		mPendingDismisses.add(new PendingDismissData(dismissPosition, dismissView));
		animator.start();
	}

	private void showUndoPopup() {

		float density = getResources().getDisplayMetrics().density;
		mUndoPopup.setWidth((int) Math.min(density * 400, getWidth() * 0.9f));
		mUndoPopup.showAtLocation(this, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, (int) getResources().getDimension(R.dimen.elv_undo_bottom_offset));

		if (!mRequireTouchBeforeDismiss) {
			mHideUndoHandler.sendMessageDelayed(mHideUndoHandler.obtainMessage(mValidDelayedMsgId), mUndoHideDelay);
		}
	}
}
