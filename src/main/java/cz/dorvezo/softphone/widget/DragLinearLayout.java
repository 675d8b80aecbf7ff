package cz.dorvezo.softphone.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.core.view.MotionEventCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.util.ViewUtil;

/**
 * Horizontal layout whose registered children are reordered by long-pressing their handle and
 * dragging sideways. Entries in draggableChildren are keyed by the child's current index and must
 * follow every add, remove and swap.
 */
public class DragLinearLayout extends LinearLayout {

	private static final String LOG_TAG = DragLinearLayout.class.getSimpleName();
	private static final long NOMINAL_SWITCH_DURATION = 150;
	private static final long MIN_SWITCH_DURATION = NOMINAL_SWITCH_DURATION;
	/**
	 * Swap animations are clamped to 150..300 ms.
	 */
	private static final long MAX_SWITCH_DURATION = NOMINAL_SWITCH_DURATION * 2;
	private static final float NOMINAL_DISTANCE = 20;
	private static final int INVALID_POINTER_ID = -1;

	private final float nominalDistanceScaled;
	private int activePointerId = INVALID_POINTER_ID;
	private int downX = -1;

	private final SparseArray<DraggableChild> draggableChildren;
	private final DragItem draggedItem;
	private LayoutTransition layoutTransition;

	public DragLinearLayout(Context context) {
		this(context, null);
	}

	public DragLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);

		draggableChildren = new SparseArray<>();

		draggedItem = new DragItem();

		// 20 dp converted to pixels with rounding, e.g. density 2.0 gives 40 px.
		nominalDistanceScaled = (int)(NOMINAL_DISTANCE *
				AndroidUtil.getAndroidMetrics().getScreenDensity() + 0.5f);
	}


	/**
	 * Adds to the container layout and makes draggable.
	 * @param draggableChild Child to add.
	 * @param dragHandle The handle that will be long-pressed to start the drag.
	 */
	public void addDragView(View draggableChild, View dragHandle) {
		addView(draggableChild);
		setViewDraggable(draggableChild, dragHandle);
	}

	/**
	 * Adds to the container layout and makes draggable.
	 * @param draggableChild Child to add.
	 * @param dragHandle The handle that will be long-pressed to start the drag.
	 * @param insertIndexInParent Required position index in the parent's children.
	 */
	public void addDragView(View draggableChild, View dragHandle, int insertIndexInParent) {
		// Walks keys from highest to lowest, so each entry moves into the slot above after that
		// slot's own entry has moved on.
		addView(draggableChild, insertIndexInParent);
		// Adjust indices of the children that were added to the right after inserted view.
		for(int i = draggableChildren.size() - 1; i >= 0; i--) {
			int key = draggableChildren.keyAt(i);
			if(key >= insertIndexInParent) {
				draggableChildren.put(key + 1, draggableChildren.get(key));
				draggableChildren.delete(key);
			}
		}
		// The new child's entry takes the freed insertIndexInParent.
		setViewDraggable(draggableChild, dragHandle);
	}

	/**
	 * Must be the direct parent of draggableChild.
	 * @param draggableChild Child to add.
	 * @param dragHandle The handle that will be long-pressed to start the drag.
	 */
	public void setViewDraggable(View draggableChild, View dragHandle) {
		if (draggableChild == null || dragHandle == null) {
			throw new IllegalArgumentException("Draggable children and their drag handles must not be null.");
		}
		if (this == draggableChild.getParent()) {
			dragHandle.setOnLongClickListener(new DragHandleOnLongClickListener(draggableChild));
			// The key is the index at registration time. Later index changes must go through
			// addDragView or removeDragView to keep it in step.
			draggableChildren.put(indexOfChild(draggableChild), new DraggableChild());
		} else {
			Log.e(LOG_TAG, draggableChild + " is not a child, cannot make draggable.");
		}
	}

	/**
	 * Each index from the removed one up to the last child's takes the entry of the index just
	 * above it, or none when that has none. A view that is not a direct child is ignored.
	 */
	public void removeDragView(View draggableChild) {
		if (this == draggableChild.getParent()) {
			final int indexOfRemoved = indexOfChild(draggableChild);
			removeView(draggableChild);

			for (int indexOfRecent = indexOfRemoved; indexOfRecent <= getChildCount(); indexOfRecent++) {
				final DraggableChild recentlyDraggableChild = draggableChildren.get(indexOfRecent + 1);
				if (recentlyDraggableChild == null) {
					draggableChildren.delete(indexOfRecent);
				} else {
					draggableChildren.put(indexOfRecent, recentlyDraggableChild);
				}
			}
		}
	}

	@Override
	public void removeAllViews() {
		super.removeAllViews();
		draggableChildren.clear();
	}
	
	private long getTranslateAnimationDuration(float distance) {
    	// Duration scales with distance: at density 2.0, 40 px gives 150 ms, 60 px gives 225 ms,
    	// 100 px gives 375 ms clamped to 300, and 10 px is raised to 150.
    	return Math.min(MAX_SWITCH_DURATION, Math.max(MIN_SWITCH_DURATION,
    			(long) (NOMINAL_SWITCH_DURATION * Math.abs(distance) / nominalDistanceScaled)));
	}

	private void startDetectingDrag(View view) {
		if (!draggedItem.detecting) {
			final int position = indexOfChild(view);
			// The view must be registered at its current index, or get returns null. A running
			// swap is finished first so the captured bounds and bitmap show the final position.
			draggableChildren.get(position).endExistingAnimation();
			draggedItem.startDetectingOnPossibleDrag(view, position);
		}
	}

	private void startDrag() {
		//Prevent transitions while dragging (no need for it)
		layoutTransition = getLayoutTransition();
		if (layoutTransition != null) {
			setLayoutTransition(null);
		}

		draggedItem.onDragStart();
		// Keep the parents from intercepting touch events while dragging
		requestDisallowInterceptTouchEvent(true);
	}

	private void onDragStop() {
		draggedItem.onDragStop();

		// Cleared before stopDetecting so that an animation already cancelled is not also ended
		// there.
		draggedItem.settleAnimation = null;

		draggedItem.stopDetecting();
		if (layoutTransition != null) {
			setLayoutTransition(layoutTransition);
		}
	}

	private void onDrag(int totalDragOffset) {
		draggedItem.setTotalOffset(totalDragOffset);
		invalidate();

		// Dragged view left edge
		int targetLeft = draggedItem.startLeft + draggedItem.totalDragOffset;
		// In RTL, higher indices lie further left, so the neighbour roles flip.
		int nextPosition = ViewUtil.API.isRtl()
				? previousDraggablePosition(draggedItem.position) : nextDraggablePosition(draggedItem.position);
		int prevPosition = ViewUtil.API.isRtl()
				? nextDraggablePosition(draggedItem.position) : previousDraggablePosition(draggedItem.position);
		// A -1 position gives a null view, so there is no swap on that side.
		View nextView = getChildAt(nextPosition);
		View prevView = getChildAt(prevPosition);
		// Example: startLeft 0, width 100, offset 60 puts the right edge at 160. That is past the
		// midpoint 150 of a neighbour at left 100 with width 100, so they swap.
		boolean isSwapNecessaryNext = nextView != null
				&& (targetLeft + draggedItem.width) > (nextView.getLeft() + (nextView.getWidth() / 2));
		boolean isSwapNecessaryPrev = prevView != null
				&& (targetLeft) < (prevView.getLeft() + (prevView.getWidth() / 2));
		if (isSwapNecessaryNext || isSwapNecessaryPrev) {
			final View switchView;
			final int switchPosition ;
			final int originalPosition;

			// Pick the neighbour to swap with
			switchView = isSwapNecessaryNext ? nextView : prevView;
			switchPosition = isSwapNecessaryNext ? nextPosition : prevPosition;
			originalPosition = draggedItem.position;

			// Cancel existing animation
			draggableChildren.get(switchPosition).cancelExistingAnimation();

			// Remember where the switched view starts
			final float switchViewStartX = switchView.getX();

			//Moving a view leaves an empty space. This swaps the switched view with the dragged view. Very helpful
			//as we don't need to delay onDraw updating until after animation finishes.
			if(switchPosition > originalPosition) {
				removeViewAt(originalPosition);
				removeViewAt(switchPosition - 1);
				addView(switchView, originalPosition);
				addView(draggedItem.view, switchPosition);
			} else {
				removeViewAt(switchPosition);
				removeViewAt(originalPosition - 1);
				addView(draggedItem.view, switchPosition);
				addView(switchView, originalPosition);
			}
			// Keys stay put; the entry at each index now belongs to the view that moved into it.
			draggedItem.position = switchPosition;
			onChildDrag(originalPosition, switchPosition);

			//Animate the switched view from its previous position to its new layout position
			final ViewTreeObserver switchViewObserver = switchView.getViewTreeObserver();
			switchViewObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					// One-shot: runs on the first frame after the re-layout, when getLeft already
					// reports the new slot.
					switchViewObserver.removeOnPreDrawListener(this);
					final ObjectAnimator switchViewAnimator = ObjectAnimator
							.ofFloat(switchView, "x", switchViewStartX, switchView.getLeft())
							.setDuration(getTranslateAnimationDuration(switchView.getLeft() - switchViewStartX));

					switchViewAnimator.addListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationStart(Animator animation) {
							// originalPosition is where the switched view now sits, so later end
							// and cancel calls reach this animator.
							draggableChildren.get(originalPosition).swapAnimation = switchViewAnimator;
						}

						@Override
						public void onAnimationEnd(Animator animation) {
							draggableChildren.get(originalPosition).swapAnimation = null;
						}
					});

					switchViewAnimator.start();
					return true;
				}
			});

			//Updating the dragged View's position must be done at onPreDraw
			final ViewTreeObserver observer = draggedItem.view.getViewTreeObserver();
			observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					observer.removeOnPreDrawListener(this);

					if(draggedItem.settling()) {
						Log.d(LOG_TAG, "Updating settle animation");
						//Remove listeners that would call onDragStop(), causing the settle
						//animation to be recreated
						draggedItem.settleAnimation.removeAllListeners();
						draggedItem.settleAnimation.cancel();
						onDragStop();
					}

					return true;
				}
			});
		}
	}

	/**
	 * Gets the draggable position preceding position.
	 * @param position start position to check
	 * @return int of the preceding position, or -1 if no draggable position
	 * is found.
	 */
	private int previousDraggablePosition(int position) {
		// Returns -1 when position is not a key or is the first key.
		int positionIndex = draggableChildren.indexOfKey(position);
		if (positionIndex >= 1 && positionIndex <= draggableChildren.size()) {
			return draggableChildren.keyAt(positionIndex - 1);
		} else {
			return -1;
		}
	}

	/**
	 * Gets the draggable position following position.
	 * @param position start position to check
	 * @return int of the following position, or -1 if no draggable position
	 * is found.
	 */
	private int nextDraggablePosition(int position) {
		int positionIndex = draggableChildren.indexOfKey(position);
		// An absent position below every key gives -1 from indexOfKey and so yields the first key.
		// The last key yields -1.
		if (positionIndex >= -1 && positionIndex <= draggableChildren.size() - 2) {
			return draggableChildren.keyAt(positionIndex + 1);
		} else {
			return -1;
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
	    super.dispatchDraw(canvas);

	    // The real view is invisible while dragging, so its snapshot is drawn shifted by the drag
	    // offset from its starting bounds.
	    if(draggedItem.detecting && (draggedItem.dragging || draggedItem.settling())) {
			canvas.save();
			canvas.translate(draggedItem.totalDragOffset, 0);
	    	draggedItem.viewDrawable.draw(canvas);
	    	canvas.restore();
	    }
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = MotionEventCompat.getActionMasked(ev);
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				// Remember where the motion event started
				if (draggedItem.detecting) {
					// Abort the event when the drag has not been aborted before by ACTION_UP or
					// ACTION_CANCEL.
					return false;
				}
				downX = (int)MotionEventCompat.getX(ev, 0);
				// The first pointer is tracked; moves are measured against its down position.
				activePointerId = MotionEventCompat.getPointerId(ev, 0);
				break;
			case MotionEvent.ACTION_MOVE: {
				// Only intercepts after a long press has started detection, then takes the rest of
				// the gesture.
				if(!draggedItem.detecting || INVALID_POINTER_ID == activePointerId) {
					break;
				}

				final int pointerIndex = ev.findPointerIndex(activePointerId);
				final int x = (int)MotionEventCompat.getX(ev, pointerIndex);

				startDrag();
				return true;
			}
			case MotionEvent.ACTION_POINTER_UP: {
				final int pointerIndex = MotionEventCompat.getActionIndex(ev);
				final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
				// Lifting a finger other than the tracked one is ignored; the tracked one falls
				// through and ends the gesture.
				if (pointerId != activePointerId) {
					break;
				}
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				onTouchEnd();
            	if(draggedItem.detecting) {
					// Stop the drag detection immediately if the finger was up.
					draggedItem.stopDetecting();
				}
				break;
		}

		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = MotionEventCompat.getActionMasked(ev);
		switch (action) {
			case MotionEvent.ACTION_DOWN: {
				if ((!draggedItem.detecting) || draggedItem.settling()) {
					break;
				}

				startDrag();
				return true;
			}

			case MotionEvent.ACTION_MOVE: {
				if (draggedItem.dragging && (INVALID_POINTER_ID != activePointerId)) {
					final int pointerIndex = ev.findPointerIndex(activePointerId);

					final int x = (int) MotionEventCompat.getX(ev, pointerIndex);
					// Offset relative to the initial touch, not to the previous move.
					onDrag(x - downX);
					return true;
				}

				break;
			}

			case MotionEvent.ACTION_POINTER_UP: {
				final int pointerIndex = MotionEventCompat.getActionIndex(ev);
				final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);

				if (pointerId != activePointerId) {
					break;
				}
			}
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				onTouchEnd();
				if (draggedItem.dragging) {
					onDragStop();
				} else if (draggedItem.detecting) {
					// Stop the drag detection immediately if the finger was up.
					draggedItem.stopDetecting();
				}
				return true;
		}

		return false;
	}

	private void onTouchEnd() {
		downX = -1;
		activePointerId = INVALID_POINTER_ID;
	}

	/**
	 * Draws the item view at its current position.
	 *
	 * @param item The item to bound the drawable to.
	 * @return The BitmapDrawable.
	 */
	private BitmapDrawable getDragDrawable(View item) {
		final int top = item.getTop();
		final int left = item.getLeft();

		final Bitmap bitmap = getBitmapFromView(item);
		final BitmapDrawable drawable = new BitmapDrawable(getResources(),
				bitmap);

		// Bounds match the view's layout rect, so the drawable paints in parent coordinates at the
		// start position.
		drawable.setBounds(new Rect(left, top, left + item.getWidth(), top + item.getHeight()));

		return drawable;
	}

	private static Bitmap getBitmapFromView(View v) {
		// The view must be laid out with a non-zero size; Bitmap.createBitmap rejects a zero width
		// or height.
		Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		v.draw(canvas);
		return bitmap;
	}

	/**
	 * Called after each swap with the dragged view's old and new index.
	 */
	public void onChildDrag(int from, int to) {}

	private static class DraggableChild {

		private ValueAnimator swapAnimation;

		public void endExistingAnimation() {
			if (null != swapAnimation) {
				swapAnimation.end();
			}
		}

		public void cancelExistingAnimation() {
			if (null != swapAnimation) {
				swapAnimation.cancel();
			}
		}
	}

	private class DragHandleOnLongClickListener implements OnLongClickListener {

		private final View view;

		public DragHandleOnLongClickListener(View view) {
			this.view = view;
		}

		@Override
		public boolean onLongClick(View v) {
			startDetectingDrag(view);
			return true;
		}
	}

	private class DragItem {

		private BitmapDrawable viewDrawable;

		private View view;
		private int startVisibility;
		private int position;

		private int startRight;
		private int startLeft;

		private int totalDragOffset;
		private int targetDisplacementOffset;

		private boolean detecting;
		private boolean dragging;

		private int width;

		private ValueAnimator settleAnimation;

		public DragItem() {
			// Sets the idle state: no view, position -1, width -1.
			stopDetecting();
		}

		public void startDetectingOnPossibleDrag(View child, int startPosition) {
			view = child;
			startVisibility = view.getVisibility();

			viewDrawable = getDragDrawable(view);
			position = startPosition;

			startRight = view.getRight();
			startLeft = view.getLeft();
			width = view.getWidth();

			totalDragOffset = 0;
			targetDisplacementOffset = 0;
			settleAnimation = null;

			detecting = true;
		}

		public void onDragStart() {
			// Hidden until stopDetecting restores the visibility recorded at detection start.
			view.setVisibility(INVISIBLE);

			dragging = true;
		}

		public void setTotalOffset(int xOffset) {
			this.totalDragOffset = xOffset;
			updateTargetDisplacementOffset();
		}

		public void updateTargetDisplacementOffset() {
			targetDisplacementOffset = startRight - view.getLeft() + totalDragOffset;
		}

		public void onDragStop() {
			dragging = false;
		}

		public boolean settling() {
			return settleAnimation != null;
		}

		public void stopDetecting() {
			detecting = false;
			// Null before any drag starts, including from the constructor.
			if (null != view) {
				view.setVisibility(startVisibility);
			}
			view = null;
			startVisibility = -1;
			viewDrawable = null;
			position = -1;

			width = -1;

			totalDragOffset = 0;
			targetDisplacementOffset = 0;

			if(settleAnimation != null) {
				settleAnimation.end();
			}
			settleAnimation = null;
		}

	}
}
