package cherry.android.com.cherry;

import Models.Service.ServiceComment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Rows show each ServiceComment's text. The list is kept as given and read again on every bind and
 * count.
 */
public class DynamicCommentsAdapter extends RecyclerView.Adapter<DynamicCommentsAdapter.ViewHolder> {
    final List<ServiceComment> comments;
    final Context mContext;
    private ItemClickListener mClickListener;

    // data is passed into the constructor
    DynamicCommentsAdapter(Context context, List<ServiceComment> comments) {
        this.mContext = context;
        this.comments = comments;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater mInflater = LayoutInflater.from(mContext);
        View view = mInflater.inflate(R.layout.row_dynamic_comment, parent, false);

        return new ViewHolder(view);
    }

    // allows clicks events to be caught
    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bindView(comments.get(position));
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return comments.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView tvCommentView;

        ViewHolder(View itemView) {
            super(itemView);
            tvCommentView = itemView.findViewById(R.id.tvCommentView);
            tvCommentView.setOnClickListener(this);
        }

        private void bindView(ServiceComment serviceComment) {
            tvCommentView.setText(serviceComment.getText());
        }

        @Override
        public void onClick(View view) {
            // During layout changes the position can be RecyclerView.NO_POSITION (-1). It is
            // passed to the listener unchanged.
            if (mClickListener != null) mClickListener.onItemClick(view, getBindingAdapterPosition());
        }
    }

    // the listener set on this adapter implements this method to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
