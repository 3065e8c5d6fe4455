/*
 * Shows the names of a list of Procedure objects as RecyclerView rows. A tap on a row's container
 * is handed to the registered ItemClickListener if one is set. Otherwise the adapter builds a new
 * Inspection from that Procedure, appends it to the AppController inspection list and marks it as
 * selected. It then calls switchToInspection on the hosting activity by reflection. Call
 * setClickListener before the user taps a row if the listener path should run instead.
 */
package Adapters;

import Models.Inspection;
import Models.Procedure;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cherry.android.com.cherry.AppController;
import cherry.android.com.cherry.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class InspectionTypeAdapter extends RecyclerView.Adapter<InspectionTypeAdapter.InspectionTypeView> {
    private final List<Procedure> inspectionTypes;


    public final Activity activity;

    public InspectionTypeAdapter(List<Procedure> inspectionTypes, Activity activity) {
        this.inspectionTypes = inspectionTypes;
        this.activity = activity;
    }

    @Override
    public InspectionTypeView onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_inspection_type_item, parent, false);
        return new InspectionTypeView(view);
    }

    @Override
    public void onBindViewHolder(InspectionTypeView holder, int position) {
        holder.inspectionTypeName.setText(inspectionTypes.get(position).getName());
    }

    @Override
    public int getItemCount() {
        return inspectionTypes.size();
    }

    public class InspectionTypeView extends RecyclerView.ViewHolder implements View.OnClickListener {

        final RelativeLayout inspectionTypeContainer;
        final TextView inspectionTypeName;

        public InspectionTypeView(View itemView) {
            super(itemView);
            inspectionTypeContainer = itemView.findViewById(R.id.relativeLayoutInspecitonType);
            inspectionTypeName = itemView.findViewById(R.id.inspectionTypeName);
            // If the inflated row has no view with this id, no click handler is attached and
            // tapping the row does nothing.
            if (inspectionTypeContainer != null) inspectionTypeContainer.setOnClickListener(this);
        }


        @Override
        public void onClick(View view) {
            // Only taps on the row container are handled; clicks from any other view id are
            // ignored.
            if (view.getId() == R.id.relativeLayoutInspecitonType) {
                if (mClickListener != null) {
                    // The position is read when the click happens, so it follows the row's current
                    // binding rather than the position it had when it was bound.
                    mClickListener.onItemClick(view, inspectionTypes.get(getBindingAdapterPosition()));
                } else {
                    AppController.getInspections().add(new Inspection(inspectionTypes.get(getBindingAdapterPosition())));
                    // The new inspection was just appended, so its index is size minus one; with
                    // three existing inspections it lands at index 3 and becomes the selection.
                    AppController.setSelectedInspection(AppController.getInspections().size()-1);
                    try {
                        // the hosting activity may expose switchToInspection(); call it if present
                        Method restartMethod = activity.getClass().getMethod("switchToInspection", null);
                        if (restartMethod != null) {
                            restartMethod.invoke(activity, null);
                        }
                    } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                        e.printStackTrace();

                    }
                }
            }
        }

    }

    // receives item click events
    public interface ItemClickListener {
        void onItemClick(View view, Procedure inspectionType);
    }

    /**
     * Null until setClickListener is called, so by default a tap creates an inspection instead of
     * notifying a listener.
     */
    ItemClickListener mClickListener;

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }
}
