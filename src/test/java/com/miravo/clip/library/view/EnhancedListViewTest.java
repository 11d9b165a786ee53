/*
 * Builds a real EnhancedListView in a bare Activity with four fixed-height rows and a dismiss
 * callback that removes the item from the adapter and logs each callback in mEvents. Tests feed it
 * synthetic DOWN, MOVE and UP events and advance the main looper's clock with idle, which lets the
 * swipe and undo animations and the 2000 ms undo timeout run. mDownTime links the events of one
 * gesture across swipeWithoutLifting and lift.
 */
package com.miravo.clip.library.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.miravo.clip.library.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules of EnhancedListView that the swipe-to-remove jobs rest on (PortalFragment: a favourite
 * station; ClipListFragment: a saved clip): a row swiped towards the start is handed to the dismiss
 * callback and undo puts it back. Swipes are fed to the list as MotionEvents.
 */
@RunWith(RobolectricTestRunner.class)
public class EnhancedListViewTest {

    /**
     * Also places touches: row i is hit at y = i * 60 + 30, so row 3 is touched at y = 210, which
     * assumes the list is not scrolled.
     */
    private static final int ROW_HEIGHT = 60;

    private Activity mActivity;
    private EnhancedListView mList;
    private ArrayAdapter<String> mAdapter;

    // What the callbacks saw, in order: "dismiss:<row>", "undo:<row>", "discard:<row>"
    private final List<String> mEvents = new ArrayList<String>();

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mAdapter = new ArrayAdapter<String>(mActivity, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Layout params and text are reset on a reused view, so a recycled row never keeps
                // an old height.
                TextView row = (convertView instanceof TextView) ? (TextView) convertView : new TextView(mActivity);
                row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ROW_HEIGHT));
                row.setText(getItem(position));
                return row;
            }
        };
        for (String item : new String[] { "KSEG", "KWOD", "KFBK", "KNCI" }) {
            mAdapter.add(item);
        }
        mList = new EnhancedListView(mActivity, null);
        mList.setAdapter(mAdapter);
        FrameLayout root = new FrameLayout(mActivity);
        root.addView(mList, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mActivity.setContentView(root);
        // Runs the pending layout so the rows exist for getChildAt and getWidth is not zero when
        // swipe positions are computed.
        idle(0);

        // configured the way both fragments configure it
        mList.setDismissCallback(new EnhancedListView.OnDismissCallback() {
            @Override
            public EnhancedListView.Undoable onDismiss(EnhancedListView listView, final int position) {
                // The item and position are captured so undo can put the same item back at the
                // index it came from.
                final String item = mAdapter.getItem(position);
                mEvents.add("dismiss:" + item);
                mAdapter.remove(item);
                return new EnhancedListView.Undoable() {
                    @Override
                    public void undo() {
                        mEvents.add("undo:" + item);
                        mAdapter.insert(item, position);
                    }

                    @Override
                    public void discard() {
                        mEvents.add("discard:" + item);
                    }
                };
            }
        });
        mList.setSwipeDirection(EnhancedListView.SwipeDirection.START);
        mList.setUndoStyle(EnhancedListView.UndoStyle.SINGLE_POPUP);
        mList.setUndoHideDelay(2000);
        mList.setRequireTouchBeforeDismiss(false);
        mList.enableSwipeToDismiss();
    }

    @Test
    public void dismissedRowViewIsRestoredForReuse() {
        // Held before the swipe: the check is that this same View, once its row is dismissed, gets
        // its translation, alpha and height back.
        View row = mList.getChildAt(1);
        swipe(1, -0.8f);
        idle(1000);

        assertEquals(0f, row.getTranslationX(), 0f);
        assertEquals(1f, row.getAlpha(), 0f);
        assertEquals(ROW_HEIGHT, row.getLayoutParams().height);
    }

    @Test
    public void discardUndoMakesTheDismissFinal() {
        swipe(3, -0.8f);
        idle(1000);
        mList.discardUndo();

        assertEquals(list("dismiss:KNCI", "discard:KNCI"), mEvents);
        assertFalse(undoPopup().isShowing());
        // the timeout that was pending does not discard again
        idle(3000);
        assertEquals(2, mEvents.size());
    }

    @Test
    public void aNewDismissMakesTheOneBeforeFinal() {
        swipe(0, -0.8f);
        idle(1000);
        // After KSEG is removed, KWOD has moved up to row 0, so the second swipe at row 0
        // dismisses KWOD.
        swipe(0, -0.8f);
        idle(1000);

        assertEquals(list("dismiss:KSEG", "discard:KSEG", "dismiss:KWOD"), mEvents);
        // The popup now belongs to KWOD's dismiss; its undo button restores only KWOD, back at
        // index 0.
        undoPopup().getContentView().findViewById(R.id.undo).performClick();
        assertEquals(list("dismiss:KSEG", "discard:KSEG", "dismiss:KWOD", "undo:KWOD"), mEvents);
        assertEquals("KWOD", mAdapter.getItem(0));
    }

    @Test
    public void rowFollowsTheFingerWhileSwiping() {
        View row = mList.getChildAt(0);
        swipeWithoutLifting(0, -0.3f);
        assertTrue(row.getTranslationX() < 0);
        assertTrue(row.getAlpha() < 1f);
    }

    @Test
    public void shortSwipeSpringsBack() {
        View row = mList.getChildAt(0);
        // A short distance spread over 1000 ms, so the gesture is both small and slow.
        swipe(0, -0.15f, 1000);
        idle(1000);

        assertTrue(mEvents.isEmpty());
        assertEquals(4, mAdapter.getCount());
        assertEquals(0f, row.getTranslationX(), 0f);
        assertEquals(1f, row.getAlpha(), 0f);
    }

    @Test
    public void swipeTowardsTheEndIsIgnored() {
        View row = mList.getChildAt(0);
        swipeWithoutLifting(0, 0.8f);
        assertEquals(0f, row.getTranslationX(), 0f);
        lift(0, 0.8f);
        idle(1000);

        assertTrue(mEvents.isEmpty());
    }

    @Test
    public void disabledListDoesNotSwipe() {
        mList.disableSwipeToDismiss();
        swipe(0, -0.8f);
        idle(1000);
        assertTrue(mEvents.isEmpty());

        mList.enableSwipeToDismiss();
        swipe(0, -0.8f);
        idle(1000);
        assertEquals(list("dismiss:KSEG"), mEvents);
    }

    // -- helpers

    private long mDownTime;

    /** Swipes row {@code row} by {@code fraction} of the list's width (negative: towards the start) in 10 moves over 200 ms. */
    private void swipe(int row, float fraction) {
        swipe(row, fraction, 200);
    }

    private void swipe(int row, float fraction, long millis) {
        swipeWithoutLifting(row, fraction, millis);
        lift(row, fraction);
    }

    private void swipeWithoutLifting(int row, float fraction) {
        swipeWithoutLifting(row, fraction, 200);
    }

    private void swipeWithoutLifting(int row, float fraction, long millis) {
        // Starts on the side away from the direction of travel so the whole path stays inside the
        // list: at -0.8 it runs from 0.9 to 0.1 of the width, at 0.8 from 0.1 to 0.9.
        float startX = mList.getWidth() * (fraction < 0 ? 0.9f : 0.1f);
        float y = row * ROW_HEIGHT + ROW_HEIGHT / 2f;
        // Saved so lift sends its UP with the same down time as this gesture's DOWN and MOVEs.
        mDownTime = SystemClock.uptimeMillis();
        send(mDownTime, MotionEvent.ACTION_DOWN, startX, y);
        for (int i = 1; i <= 10; i++) {
            idle(millis / 10);
            // Move i lies i tenths of the full distance from startX; for a 480-pixel list and
            // fraction -0.8, each step shifts x by -38.4 pixels and move 10 lands at 48.
            send(mDownTime, MotionEvent.ACTION_MOVE, startX + mList.getWidth() * fraction * i / 10f, y);
        }
    }

    private void lift(int row, float fraction) {
        float startX = mList.getWidth() * (fraction < 0 ? 0.9f : 0.1f);
        float y = row * ROW_HEIGHT + ROW_HEIGHT / 2f;
        // The UP lands where the tenth MOVE did, so lifting adds no extra distance.
        send(mDownTime, MotionEvent.ACTION_UP, startX + mList.getWidth() * fraction, y);
    }

    private void send(long downTime, int action, float x, float y) {
        // The event time is the current uptime, which idle advances, so the list sees the moves
        // spaced millis / 10 apart.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        mList.dispatchTouchEvent(event);
        event.recycle();
    }

    private void idle(long millis) {
        // Advances the main looper's clock by millis and runs the tasks that fall due, including
        // animation frames and delayed hides.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private PopupWindow undoPopup() {
        // The most recent popup the application showed; a null fails here rather than later in the
        // test.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        return popup;
    }

    @SafeVarargs
    private static <T> List<T> list(T... items) {
        List<T> list = new ArrayList<T>();
        for (T item : items) {
            list.add(item);
        }
        return list;
    }
}
