/*
 * A GridLayoutManager that, on tablets, may raise the column count so that columns across the
 * RecyclerView's real width come close to the width they would have across the whole screen at the
 * requested count. The count is recomputed when the manager is attached to a window. If the view
 * has no width yet, a one-shot global layout listener recomputes after layout. The view is held
 * weakly and cleared on detach, and setSpanCount keeps the spanCount field in step as the starting
 * count.
 */
package com.priratra.djbarbiegirltiktok.terbaruoffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

  protected WeakReference<RecyclerView> recyclerRef;

  protected int spanCount;

  public ColumnGridLayoutManager(Context context, int spanCount) {
    super(context, spanCount);
    recyclerRef = new WeakReference<>(null);
  }

  protected final class RecyclerLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private RecyclerView recyclerView;

    public RecyclerLayoutListener(RecyclerView recyclerView) {
      this.recyclerView = recyclerView;
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void onGlobalLayout() {
      // The listener removes itself first, so it runs once per width-zero attempt.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }

      ((GridLayoutManager) recyclerView.getLayoutManager())
          .setSpanCount(computeSpanCount(spanCount));
    }
  }

  /**
   * Only counts at or above the current one are tried, and the loop stops once the difference
   * starts growing. Example: screen 1200, spanCount 3 gives spanWidth 400; with width 800, count 3
   * gives 266 (diff 134) and count 4 gives 200 (diff 200, larger), so the result stays 3.
   */
  protected final int computeSpanCount(int spanCount) {
    RecyclerView recycler = recyclerRef.get();
    if (recycler == null) {
      // recycler no longer attached
      return spanCount;
    }

    int width = recycler.getWidth();
    // The width is zero before the first layout pass, so the count is kept for now and recomputed
    // by the listener.
    if (width == 0) {
      RecyclerLayoutListener listener = new RecyclerLayoutListener(recycler);
      // we'll get back when the width of the window is greater than zero (aka we have a width!)
      recycler.getViewTreeObserver().addOnGlobalLayoutListener(listener);
      return spanCount;
    }

    Context ctx = recycler.getContext();
    // On non-tablets the requested count is returned unchanged.
    if (ScreenUtils.isTablet(ctx)) {
      final int spanWidth = ScreenUtils.getScreenWidth(ctx) / spanCount;

      int bestDiff = Integer.MAX_VALUE, bestCount = spanCount, lastDiff = bestDiff;

      // try up to nine column counts and keep the one whose column width is closest to spanWidth
      for (int k = 0; k < 9; k++) {
        int trySpanCount = spanCount + k;
        int spanSize = width / trySpanCount;
        int diff = Math.abs(spanSize - spanWidth);
        if (diff < bestDiff) {
          bestDiff = diff;
          bestCount = trySpanCount;
        } else if (diff > lastDiff) {
          break;
        }

        lastDiff = diff;
      }

      return bestCount;
    }

    return spanCount;
  }

  @Override
  public void onAttachedToWindow(RecyclerView view) {
    super.onAttachedToWindow(view);
    // Set before computing, since computeSpanCount reads the view from this reference.
    recyclerRef = new WeakReference<>(view);
    setSpanCount(computeSpanCount(spanCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(view, recycler);
    // After detach, a listener that fires finds no view here and keeps the current count.
    recyclerRef = new WeakReference<>(null);
  }

  @Override
  public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);
    this.spanCount = spanCount;
  }
}
