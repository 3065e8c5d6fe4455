package CustomUI;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns auto measuring off while items are removed so the list keeps its current size during the
 * removal animation, then turns it back on once animations end.
 */
public class AutoMeasureLinearLayoutManager extends LinearLayoutManager {
    private boolean autoMeasureEnabled;

    public AutoMeasureLinearLayoutManager(Context context) {
        super(context);
        autoMeasureEnabled = true;
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return autoMeasureEnabled;
    }
    @Override
    public void onAdapterChanged(final RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        // Every new adapter gets an observer; removals it reports also turn auto measuring off.
        // A list whose adapter is cleared has none to observe.
        if (newAdapter != null) {
            newAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    super.onItemRangeRemoved(positionStart, itemCount);
                    autoMeasureEnabled = false;
                }
            });
        }
        // Drops the views laid out for the previous adapter.
        removeAllViews();
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        super.onMeasure(recycler, state, widthSpec, heightSpec);
        if (!isAutoMeasureEnabled()) {
            // keep the current size while auto measuring is off
            requestSimpleAnimationsInNextLayout();
            // Overrides the size super.onMeasure just set with the size already laid out.
            setMeasuredDimension(getWidth(), getHeight());
        }
    }

    @Override
    public void onItemsRemoved(final RecyclerView recyclerView, int positionStart, int itemCount) {
        super.onItemsRemoved(recyclerView, positionStart, itemCount);
        //when a user removes an item, we don't want to calculate the total height anymore
        autoMeasureEnabled = false;
        //let's re-enable this after the animation is finished
        postOnAnimation(new Runnable() {
            @Override
            public void run() {
                // The listener fires once no item animations are running, at once if none are;
                // requestLayout then measures again with auto measuring on.
                recyclerView.getItemAnimator().isRunning(new RecyclerView.ItemAnimator.ItemAnimatorFinishedListener() {
                    @Override
                    public void onAnimationsFinished() {
                        autoMeasureEnabled = true;
                        requestLayout();
                    }
                });
            }
        });
    }
}
