/*
 * Lists inspections in a RecyclerView for either the incomplete or the completed view, chosen by
 * isIncompleteList. Inspections outside that mode are not removed. They stay in the list and are
 * inflated with a hidden row layout with nothing bound. A visible row shows the customer name, or
 * "New Customer" when the name is blank, and the creation date. Tapping a visible row selects that
 * inspection in AppController by adapter position, opens InspectionActivity and finishes the
 * current activity.
 */
package Adapters;

import Models.Customer;
import Models.Inspection;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cherry.android.com.cherry.AppController;
import cherry.android.com.cherry.InspectionActivity;
import cherry.android.com.cherry.R;

import java.util.ArrayList;
import java.util.List;

public class PendingInspectionsAdapter extends RecyclerView.Adapter<PendingInspectionsAdapter.ViewHolder> {
    private static final int SHOW_ITEM=0;
    private static final int HIDE_ITEM=1;

    final Activity activity;
    final List<Inspection> inspections;
    /**
     * The default of true is always replaced by the constructor argument.
     */
    private boolean isIncompleteList = true;

    public PendingInspectionsAdapter(Activity activity, List<Inspection> allInspections, boolean isIncompleteList) {
        this.activity = activity;
        this.isIncompleteList=isIncompleteList;
        // The inspections are copied into a new list, so adding to or removing from the caller's
        // list later does not change what this adapter shows.
        inspections = new ArrayList<>();
        inspections.addAll(allInspections);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View view;
        // The view type from getItemViewType picks the layout: a hidden placeholder row or a full
        // inspection row.
        if(type!=HIDE_ITEM) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pending_inspections_row, parent, false);

        }
        else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.hidden_row_item,parent,false);
        }

        return new ViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
       // A row is hidden when its completed flag equals isIncompleteList. The incomplete list
       // hides completed inspections, and the completed list hides pending ones.
       return inspections.get(position).isCompleted()==isIncompleteList ?  HIDE_ITEM: SHOW_ITEM;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout pendingInspectionsRowLinearLayout;
        final TextView customerNamePendingInspectionsTextView;
        final TextView customerDateTextView;
        final Button settingButton;


        public ViewHolder(View view) {
            super(view);
            pendingInspectionsRowLinearLayout = view.findViewById(R.id.pendingInspectionRowLinearLayout);
            customerNamePendingInspectionsTextView = view.findViewById(R.id.customerNamePendingInspectionsTextView);
            customerDateTextView =view.findViewById(R.id.customerDateTextView);
            settingButton = view.findViewById(R.id.settingButton);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Hidden rows are left unbound, so their click listener and text are never set.
        if(getItemViewType(position)==SHOW_ITEM) {
            Customer customer = inspections.get(position).getCustomer();
            holder.customerNamePendingInspectionsTextView.setText(customer.getFullName());
            // A null, empty or whitespace-only name replaces the text set just above with "New
            // Customer".
            if(customer.getFullName()==null || customer.getFullName().trim().equals("")){
                holder.customerNamePendingInspectionsTextView.setText("New Customer");
            }
            holder.customerDateTextView.setText(inspections.get(position).getStringCreated());
            holder.pendingInspectionsRowLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The adapter position is used as the index into AppController's inspections.
                    // It only picks the right inspection when the list given to the constructor
                    // has the same order as AppController's list, hidden rows included.
                    AppController.setSelectedInspection(holder.getBindingAdapterPosition());
                    // CLEAR_TOP brings back an existing InspectionActivity in the task and clears
                    // the activities above it, instead of stacking another copy.
                    activity.startActivity(new Intent(activity, InspectionActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    activity.finish();
                }
            });
        }

    }

    /**
     * Hidden rows are counted too, so every position lines up with the same index in the copied
     * inspections list.
     */
    @Override
    public int getItemCount() {return inspections.size();
    }
}
