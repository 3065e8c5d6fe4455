/*
 * Shows a list of inspection services as rows in a RecyclerView, each with a name, an icon fetched
 * through Glide with the user's auth token, four status buttons (ok, rec, att, na), and quantity,
 * comment and photo buttons. The inner view holder handles every click: a status tap stores the
 * status on the Service, updates the radio-style highlight and, depending on the row type, opens a
 * brakes, tires, light, map or comments dialog. The dialogs report back through the holder's
 * ServicesModalInterface callbacks, which write into the Service and refresh the highlight. The
 * outer showingModal flag, shared by all rows, guards brakes and tires dialogs. The static
 * pictureTakenPosition links a photo tap to the later onActivityResult, which the host activity
 * must forward here.
 */
package Adapters;

import Interfaces.ServicesModalInterface;

import Models.InspectionViewModels.InspectionButtonImage;
import Models.InspectionViewModels.InspectionButtonText;
import Models.Service.Light;
import Models.Service.LightService;
import Models.Service.Service;
import Models.Vehicle;

import Networking.ImageNetworking;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import cherry.android.com.cherry.AppController;
import cherry.android.com.cherry.BackLightsModal;
import cherry.android.com.cherry.BrakesModal;
import cherry.android.com.cherry.CommentsModal;
import cherry.android.com.cherry.DynamicCommentsModal;
import cherry.android.com.cherry.FrontLightsModal;
import cherry.android.com.cherry.MapModal;
import cherry.android.com.cherry.QuantityModal;
import cherry.android.com.cherry.R;
import cherry.android.com.cherry.ServicesDelegateActivity;
import cherry.android.com.cherry.TiresModal;
import cherry.android.com.cherry.TiresModalV2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import pl.droidsonroids.gif.GifImageView;

public class ProcedureServicesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Request and result codes exposed for the media flow; onActivityResult here passes its
     * request code straight on to Service.mediaServiceResult without checking it.
     */
    public static final int CLOSE_RESULT = 99;
    public static final int CHECKIN_REQUEST = 999;
    public static final int PICTURE_REQUEST = 101;
    public static final int LIBRARY_REQUEST = 102;
    public static final int VIDEO_REQUEST = 103;
    public static final int MEDIA_REQUEST = 104;

    /**
     * Bundle keys for dialog arguments; ITEM_TYPE carries the clicked status button's view id, and
     * SERVICE_TYPE carries a status string such as "rec".
     */
    public static final String REQUEST_TYPE = "REQUEST_TYPE";
    public static final String SERVICE_TYPE = "service_type";
    public static final String ITEM_TYPE = "item_type";

    /**
     * Bundle key for the row's adapter position; the save callbacks treat the id they receive as
     * an index into inspectionItems.
     */
    public static final String SELECTED_SERVICE_POSITION = "selected_service_position";
    public static final String SELECTED_LIGHTS = "selected_lights";

    /**
     * Values for modalSave's type argument; only QUANTITY and COMMENT are handled there, and any
     * other value is ignored.
     */
    public static final int QUANTITY = 1;
    public static final int COMMENT = 2;
    public static final int BACK_LIGHT = 3;
    public static final int FRONT_LIGHT = 4;

    /**
     * Last dialog instances opened by any row; each open replaces the previous reference.
     */
    public TiresModal tiresModal;
    public TiresModalV2 tiresModalv2;
    public BrakesModal brakesModal;
    public MapModal mapModal;

    // shared by all rows so only one brakes/tires modal is open at a time
    private boolean showingModal = false;

    /**
     * Static, so it is shared by every adapter instance; it holds the position of the last row
     * whose photo button passed the status check and is 0 until one does.
     */
    private static int pictureTakenPosition;

    /**
     * Backing list indexed directly by holder positions; service edits from clicks and dialogs are
     * written into these objects in place.
     */
    public final ArrayList<Service> inspectionItems;
    /**
     * The host, obtained by casting the interface; it is used for Glide, the fragment manager and
     * every button colour toggle.
     */
    public final AppCompatActivity activity;


    public final ServicesInterface servicesInterface;


    /**
     * Host callbacks: onCompletedItem fires after every status-button tap, and tiresOpened fires
     * just before a tire dialog is requested.
     */
    public interface ServicesInterface {

        void onCompletedItem();

        void tiresOpened();

    }

    private ImageNetworking imageNetworking;

    /**
     * The ServicesInterface must also be an AppCompatActivity or this cast throws; the tire, photo
     * and vehicle paths further require a ServicesDelegateActivity.
     */
    public ProcedureServicesAdapter(ArrayList<Service> inspectionItems, ServicesInterface servicesInterface) {
        this.inspectionItems = inspectionItems;
        activity = (AppCompatActivity) servicesInterface;
        this.servicesInterface = servicesInterface;
    }

    /**
     * The view type is the service's own type code; onCreateViewHolder inflates one layout for all
     * types, and onBindViewHolder uses the type to choose how highlights are restored.
     */
    @Override
    public int getItemViewType(int position) {

        return inspectionItems.get(position).getType();
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The inspection_item layout must contain every id the holder looks up (ok, required,
        // suggested, notApplicable, quantity, comment, takePhoto, serviceIcon, serviceName), or
        // the holder's setup fails.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.inspection_item, parent, false);
        return new ServiceSurfaceView(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Service servicePosition = inspectionItems.get(position);
        ServiceSurfaceView surfaceView = (ServiceSurfaceView) holder;
        surfaceView.serviceName.setText(servicePosition.getName());
        if (servicePosition.getIcon() != null) {

            String icon = servicePosition.getIcon();
            // The header is built on each bind from the current user's token, so a logged-in user
            // must exist whenever a row with an icon is bound.
            LazyHeaders extraHeaders = new LazyHeaders.Builder()
                    .addHeader("Authorization",  AppController.getCurrentUser().getAuth_token())
                    .build();
            GlideUrl url = new GlideUrl(icon, extraHeaders);

            Glide.with(this.activity)
                    .load(url)
                            .fitCenter()
                    .into(surfaceView.serviceIcon);

        }
        // Normal, brake and tire rows restore highlights from the stored item type, comment,
        // quantity and media; every other type uses the lights map.
        if (Service.NORMAL_TYPE == getItemViewType(position)) {
            surfaceView.setButtonToggle(servicePosition);
        } else if (Service.BRAKE_TYPE == getItemViewType(position)) {
            surfaceView.setButtonToggle(servicePosition);
        } else if (Service.TIRE_TYPE == getItemViewType(position)) {
            surfaceView.setButtonToggle(servicePosition);
        } else {
            // Any other row type is cast to LightService, so such items must be
            // LightService instances or binding throws ClassCastException.
            surfaceView.setLightButtonToggle((LightService) servicePosition);
        }
    }

    @Override
    public int getItemCount() {
        return inspectionItems.size();

    }


    /**
     * The host must forward its activity result here; the media is handed to the row recorded at
     * the last photo tap, not to a row chosen from the request code.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        inspectionItems.get(pictureTakenPosition).mediaServiceResult(requestCode, resultCode, data, activity);

        // The camera button is recoloured only after the service reports local media, and only if
        // it still holds a button reference.
        if (inspectionItems.get(pictureTakenPosition).hasLocalMedia()) {
            Service _inspectionItem = inspectionItems.get(pictureTakenPosition);
            InspectionButtonImage _cameraButton = _inspectionItem.camera_button;
            if (_inspectionItem.camera_button != null) _cameraButton.toggleBackgroundColor(activity);
        }
    }


    /**
     * Row holder that owns wrappers for the row's buttons, listens to their clicks, and receives
     * dialog results as the ServicesModalInterface.
     */
    public class ServiceSurfaceView extends RecyclerView.ViewHolder implements View.OnClickListener, ServicesModalInterface {

        final TextView serviceName;
        final GifImageView serviceIcon;
        /**
         * Photo button wrapper; it is handed to the activity's setMediaSelect so the media flow
         * can refer back to it.
         */
        final InspectionButtonImage takePhoto = new InspectionButtonImage();
        /**
         * All six text buttons keyed by view id, including quantity and comment.
         */
        private final HashMap<Integer, InspectionButtonText> allTextButtons = new HashMap<>();
        /**
         * Only the four status buttons, keyed by view id; they act as one exclusive group, and
         * each wrapper's service status is the string stored on the Service.
         */
        private final HashMap<Integer, InspectionButtonText> singleTextSelect = new HashMap<>();

        public ServiceSurfaceView(View view) {
            super(view);

            // Maps ok to "ok", required to "rec", suggested to "att" and notApplicable to "na";
            // quantity and comment get null so they stay out of singleTextSelect.
            initTextButton(view, R.id.ok, "ok");
            initTextButton(view, R.id.required, "rec");
            initTextButton(view, R.id.suggested, "att");
            initTextButton(view, R.id.notApplicable, "na");

            initTextButton(view, R.id.quantity, null);
            initTextButton(view, R.id.comment, null);

            takePhoto.setImageView(view.findViewById(R.id.takePhoto));
            takePhoto.getImageView().setOnClickListener(this);

            serviceIcon = view.findViewById(R.id.serviceIcon);
            serviceName = view.findViewById(R.id.serviceName);
        }

        @Override
        public void onClick(View v) {
            Service servicePosition = inspectionItems.get(getBindingAdapterPosition());
            // Quantity, comment and photo all require a status to be chosen first; with a null
            // item type they only show a toast.
            switch (v.getId()) {
                case R.id.quantity:
                    if (servicePosition.getItemType() == null) {
                        Toast.makeText(v.getContext(), "Please, select service status.", Toast.LENGTH_SHORT).show();
                    } else {
                        openQuantityModal();
                    }

                    break;
                case R.id.comment:
                    if (servicePosition.getItemType() == null) {
                        Toast.makeText(v.getContext(), "Please, select service status.", Toast.LENGTH_SHORT).show();
                    } else {
                        openCommentsModal();
                    }
                    break;
                case R.id.takePhoto:

                    if (servicePosition.getItemType() == null) {
                        Toast.makeText(v.getContext(), "Please, select service status.", Toast.LENGTH_SHORT).show();
                    } else {
                        // Records this row for onActivityResult and registers the service with
                        // AppController before the activity starts media selection.
                        pictureTakenPosition = getBindingAdapterPosition();
                        AppController.setImageContainer(servicePosition);
                        ((ServicesDelegateActivity) activity).setMediaSelect(ServicesDelegateActivity.ServiceType.GENERAL, getBindingAdapterPosition(), takePhoto);
                    }

                    break;
                // Reached by the four status buttons, the only other views wired to this listener.
                default:

                    int type = servicePosition.getType();
                    InspectionButtonText inspectionButtonText = singleTextSelect.get(v.getId());

                    String s = singleTextSelect.get(v.getId()).getServiceStatus();

                    // The comments dialog opens before the status is stored. For example, tapping
                    // "att" opens comments, while "ok" or "na" skips it.
                    if (!(s.equals("ok") || s.equals("na"))) { // does not show recommendation for OK and NA selection
                        openCommentsModal();
                    }

                    if (singleTextSelect.containsKey(v.getId())) {

                        switch (type) {
                            case Service.NORMAL_TYPE:
                                // Normal rows store the status and move the highlight at once.
                                // Without map compliance, the quantity button is pressed only for
                                // "rec": tapping "rec" presses it, and tapping "na" unpresses it.
                                // With compliance, a "rec" or "att" tap leaves the quantity button
                                // unchanged.
                                servicePosition.setItemType(s);
                                handleSingleSelectToggle(v.getId());
                                // with map compliance on, a rec or att selection opens the map modal
                                if (AppController.getCurrentUser().getSelectedStore().isMapCompliance() && (s.equals("rec") || s.equals("att"))) {

                                    openMapModal(v.getId(), s);

                                } else {
                                    if (s.equals("rec")) {
                                        allTextButtons.get(R.id.quantity).togglePressed(activity);
                                    } else {
                                        allTextButtons.get(R.id.quantity).toggleUnpressed(activity);
                                    }
                                }
                                break;
                            // For back light rows, a status other than ok opens the back lights
                            // modal without updating the radio highlight. The highlight is applied
                            // in lightModalSave once the modal saves.
                            case Service.BACK_LIGHT_TYPE:
                                if (!s.equals("ok")) {
                                    servicePosition.setItemType(s);
                                    openBackLightModal(v.getId());
                                    if (s.equals("rec")) {
                                        allTextButtons.get(R.id.quantity).togglePressed(activity);
                                    } else {
                                        allTextButtons.get(R.id.quantity).toggleUnpressed(activity);
                                    }
                                } else {
                                    servicePosition.setItemType(s);
                                    handleSingleSelectToggle(v.getId());
                                }

                                break;
                            // For front light rows, a status other than ok opens the front lights
                            // modal and defers the highlight to lightModalSave, the same as the back
                            // light branch.
                            case Service.FRONT_LIGHT_TYPE:
                                if (!s.equals("ok")) {
                                    servicePosition.setItemType(s);
                                    openFrontLightModal(v.getId());
                                    if (s.equals("rec")) {
                                        allTextButtons.get(R.id.quantity).togglePressed(activity);
                                    } else {
                                        allTextButtons.get(R.id.quantity).toggleUnpressed(activity);
                                    }
                                } else {
                                    servicePosition.setItemType(s);
                                    handleSingleSelectToggle(v.getId());
                                }

                                break;
                            // Brake rows store the status, try to open the brakes dialog and move
                            // the highlight immediately, unlike light rows, which wait for the
                            // dialog to save.
                            case Service.BRAKE_TYPE:
                                servicePosition.setItemType(s);
                                openBrakesModal(v.getId());
                                if (s.equals("rec")) {
                                    allTextButtons.get(R.id.quantity).togglePressed(activity);
                                } else {
                                    allTextButtons.get(R.id.quantity).toggleUnpressed(activity);
                                }
                                handleSingleSelectToggle(v.getId());
                                break;

                            case Service.TIRE_TYPE:
                                servicePosition.setItemType(s);
                                // The host is notified even when openTiresModal returns early
                                // because another brakes or tires dialog is already showing.
                                servicesInterface.tiresOpened();
                                openTiresModal(v.getId());

                                if (s.equals("rec")) {
                                    allTextButtons.get(R.id.quantity).togglePressed(activity);
                                } else {
                                    allTextButtons.get(R.id.quantity).toggleUnpressed(activity);
                                }
                                handleSingleSelectToggle(v.getId());

                                break;
                        }

                    }

                    // Runs after every status tap, including when a dialog has only just opened
                    // and nothing has been saved from it yet.
                    servicesInterface.onCompletedItem();

            }
        }

        /**
         * Unpresses every text button whose label is not "TXT" in any letter case, then presses
         * the button with the given id; the id must be a key of allTextButtons.
         */
        private void handleSingleSelectToggle_New(int id) {
            for (Map.Entry<Integer, InspectionButtonText> entry : allTextButtons.entrySet()) {
                Integer key = entry.getKey();
                InspectionButtonText _iBt = allTextButtons.get(key);
                TextView _textView = _iBt.getTextView();
                if (_textView.getText().toString().toUpperCase().equals("TXT")){

                } else {
                    _iBt.toggleUnpressed(activity);
                }
            }

            allTextButtons.get(id).togglePressed(activity);
        }

        /**
         * toggleBackgroundColor flips the state, so the loop unpresses every pressed status
         * button, including id itself, and the final check presses id. For example, with ok
         * pressed and rec tapped, ok flips off and rec flips on. The id must be a status button,
         * or the lookup returns null.
         */
        private void handleSingleSelectToggle(int id) {

            InspectionButtonText inspectionButtonText = singleTextSelect.get(id);

            for (InspectionButtonText item : singleTextSelect.values()) {
                if (item.isPressed()) {
                    item.toggleBackgroundColor(activity);
                }
            }

            if (!inspectionButtonText.isPressed()) {
                inspectionButtonText.toggleBackgroundColor(activity);
            }
        }

        /**
         * Every button gets this holder as its click listener and goes into allTextButtons; only
         * buttons with a non-null status join the exclusive group.
         */
        private void initTextButton(View view, int id, String serviceStatus) {
            InspectionButtonText buttonText = new InspectionButtonText();
            buttonText.setTextView(view.findViewById(id));
            buttonText.getTextView().setOnClickListener(this);
            buttonText.setServiceStatus(serviceStatus);

            allTextButtons.put(id, buttonText);

            if (serviceStatus != null) {

                singleTextSelect.put(id, buttonText);
            }


        }

        /**
         * Called on each bind, so a recycled holder's highlights are reset entirely from the bound
         * Service: each status button checks the item type against its own string, and comment,
         * quantity and photo follow the chosen comment, the qty and the service's media.
         */
        public void setButtonToggle(Service servicePosition) {
            allTextButtons.get(R.id.ok).togglePressedIfTypeSelected(activity, servicePosition.getItemType(), "ok");
            allTextButtons.get(R.id.required).togglePressedIfTypeSelected(activity, servicePosition.getItemType(), "rec");
            allTextButtons.get(R.id.suggested).togglePressedIfTypeSelected(activity, servicePosition.getItemType(), "att");
            allTextButtons.get(R.id.notApplicable).togglePressedIfTypeSelected(activity, servicePosition.getItemType(), "na");
            allTextButtons.get(R.id.comment).togglePressedIfValueStr(activity, servicePosition.getChosenComment());
            allTextButtons.get(R.id.quantity).togglePressedIfValueInt(activity, servicePosition.getQty());
            takePhoto.togglePressedIfValue(activity, servicePosition);


        }

        /**
         * For light rows, rec, att and na highlights come from the lights map, and ok is judged
         * from the whole service; quantity is pressed only when the stored item type is "rec".
         */
        public void setLightButtonToggle(LightService servicePosition) {
            allTextButtons.get(R.id.ok).toggleLightIfTypeOk(activity, servicePosition);
            allTextButtons.get(R.id.required).toggleLightIfType(activity, servicePosition.getLights(), "rec");
            allTextButtons.get(R.id.suggested).toggleLightIfType(activity, servicePosition.getLights(), "att");
            //QUANTITY MODAL
            if (servicePosition.getItemType() != null && servicePosition.getItemType().equals("rec")) {
                allTextButtons.get(R.id.quantity).togglePressed(activity);
            } else {
                allTextButtons.get(R.id.quantity).toggleUnpressed(activity);
            }
            allTextButtons.get(R.id.notApplicable).toggleLightIfType(activity, servicePosition.getLights(), "na");
            allTextButtons.get(R.id.comment).togglePressedIfValueStr(activity, servicePosition.getChosenComment());
            takePhoto.togglePressedIfValue(activity, servicePosition);

        }

        /**
         * Passes the row position and the current qty string; the chosen quantity comes back
         * through modalSave.
         */
        private void openQuantityModal() {
            QuantityModal quantityModal = new QuantityModal();
            quantityModal.setInterface(this);
            Bundle config = new Bundle();
            config.putInt(SELECTED_SERVICE_POSITION, getBindingAdapterPosition());
            config.putString(QuantityModal.QUANTITY, inspectionItems.get(getBindingAdapterPosition()).getQty());
            quantityModal.setArguments(config);
            quantityModal.show(activity.getSupportFragmentManager(), "quantity");

        }

        /**
         * ITEM_TYPE carries the status button's view id so lightModalSave can find the status
         * later; the row must be a LightService because its lights map is handed to the dialog.
         */
        private void openBackLightModal(int viewId) {
            BackLightsModal modal = new BackLightsModal();
            modal.setInterface(this);
            Bundle config = new Bundle();
            config.putInt(SELECTED_SERVICE_POSITION, getBindingAdapterPosition());
            config.putInt(ITEM_TYPE, viewId);
            modal.setArguments(config);
            modal.setComplexArgs(((LightService) inspectionItems.get(getBindingAdapterPosition())).getLights());
            modal.show(activity.getSupportFragmentManager(), "back_lights");
        }

        private void openFrontLightModal(int viewId) {
            FrontLightsModal modal = new FrontLightsModal();
            modal.setInterface(this);
            Bundle config = new Bundle();
            config.putInt(SELECTED_SERVICE_POSITION, getBindingAdapterPosition());
            config.putInt(ITEM_TYPE, viewId);
            modal.setArguments(config);
            modal.setComplexArgs(((LightService) inspectionItems.get(getBindingAdapterPosition())).getLights());
            modal.show(activity.getSupportFragmentManager(), "front_lights");
        }

        /**
         * Hands the dialog the service's comment options and current chosen comment; the result
         * comes back through modalSave.
         */
        private void openCommentsModal() {

            DynamicCommentsModal commentsModal = new DynamicCommentsModal();
            commentsModal.setInterface(this);
            Service servicePosition = inspectionItems.get(getBindingAdapterPosition());
            commentsModal.setComments(servicePosition.getComments());

            Bundle config = new Bundle();
            config.putInt(SELECTED_SERVICE_POSITION, getBindingAdapterPosition());
            config.putString(CommentsModal.CUSTOM_COMMENT, servicePosition.getChosenComment());
            commentsModal.setArguments(config);
            commentsModal.show(activity.getSupportFragmentManager(), "comments");

        }

        /**
         * Dialog listener that clears the shared showingModal flag on cancel or dismiss, the same
         * effect as onCancel and onDismiss.
         */
        private DialogInterface dInterface = new DialogInterface() {
            @Override
            public void cancel() {
                showingModal = false;
            }

            @Override
            public void dismiss() {
                showingModal = false;
            }
        };


        /**
         * The flag is set before showing and is cleared only by onCancel, onDismiss or dInterface,
         * so one of them must run before any row can open another brakes or tires dialog.
         */
        private void openBrakesModal(int viewId) {

            if(showingModal)
                return;

            showingModal = true;
            brakesModal = new BrakesModal();
            brakesModal.setInterface(this);
            Bundle config = new Bundle();
            config.putInt(SELECTED_SERVICE_POSITION, getBindingAdapterPosition());
            config.putInt(ITEM_TYPE, viewId);
            brakesModal.setArguments(config);
            brakesModal.setComplexArgs(inspectionItems.get(getBindingAdapterPosition()).getBrakes());
            brakesModal.show(activity.getSupportFragmentManager(), "brakes");


        }

        private void openTiresModal(int viewId) {

            if(showingModal)
                return;

            showingModal = true;

            // The store setting picks TiresModalV2 or TiresModal; both get the same bundle, the
            // service's tires and the vehicle from the host activity.
            if(AppController.getCurrentUser().getSelectedStore().useNewTires()){
                tiresModalv2 = new TiresModalV2();
                tiresModalv2.setInterface(this);
                Vehicle vehicle = ((ServicesDelegateActivity) activity).getVehicle();

                Bundle config = new Bundle();
                config.putInt(SELECTED_SERVICE_POSITION, getBindingAdapterPosition());
                config.putInt(ITEM_TYPE, viewId);
                tiresModalv2.setArguments(config);
                tiresModalv2.setComplexArgs(inspectionItems.get(getBindingAdapterPosition()).getTires(), vehicle);
                tiresModalv2.show(activity.getSupportFragmentManager(), "tires");

            } else{
                tiresModal = new TiresModal();
                tiresModal.setInterface(this);
                Vehicle vehicle = ((ServicesDelegateActivity) activity).getVehicle();

                Bundle config = new Bundle();
                config.putInt(SELECTED_SERVICE_POSITION, getBindingAdapterPosition());
                config.putInt(ITEM_TYPE, viewId);
                tiresModal.setArguments(config);
                tiresModal.setComplexArgs(inspectionItems.get(getBindingAdapterPosition()).getTires(), vehicle);
                tiresModal.show(activity.getSupportFragmentManager(), "tires");
            }

        }

        /**
         * The "map" key is set only when the service already has a map for this status, and its
         * value comes from getMapValueNumber; otherwise the dialog gets no map value. The result
         * comes back through mapModalSave.
         */
        private void openMapModal(int viewId, String serviceStatus) {
            mapModal = new MapModal();
            mapModal.setInterface(this);
            Bundle config = new Bundle();
            config.putInt(SELECTED_SERVICE_POSITION, getBindingAdapterPosition());
            config.putInt(ITEM_TYPE, viewId);
            int default_map = 0;
            if (inspectionItems.get(getBindingAdapterPosition()).getMap(serviceStatus) != null) {
                default_map = inspectionItems.get(getBindingAdapterPosition()).getMapValueNumber(serviceStatus);
                config.putInt("map", default_map);
            }

            config.putString(SERVICE_TYPE,serviceStatus);

            mapModal.setArguments(config);

            mapModal.show(activity.getSupportFragmentManager(), "tires");


        }

        @Override
        public void modalSave(String result, int id, int type) { //resultado del modal
            switch (type) {
                case QUANTITY:
                    inspectionItems.get(id).setQty(result);
                    allTextButtons.get(R.id.quantity).togglePressed(activity);
                    break;
                case COMMENT:
                    inspectionItems.get(id).setChosenComment(result);
                    allTextButtons.get(R.id.comment).togglePressed(activity);
                    break;
            }
        }

        @Override
        public void lightModalSave(HashMap<Integer, Light> lights, int position, int type, int viewId) {

            // The view id echoed back by the light dialog must be a status button; its status
            // string decides how saveLights records the lights.
            final InspectionButtonText buttonText = singleTextSelect.get(viewId);

            ((LightService) inspectionItems.get(position)).saveLights(lights, buttonText.getServiceStatus());
            handleSingleSelectToggle(viewId);


        }

        @Override
        public void mapModalSave(int mapValue, int id, int viewId) { //resultado del modal


            // The map value is stored under the status of the button that opened the dialog, and
            // then that button becomes the only highlighted status.
            final InspectionButtonText buttonText = singleTextSelect.get(viewId);
            inspectionItems.get(id).saveMap(buttonText.getServiceStatus(), mapValue);

            handleSingleSelectToggle(viewId);

        }

        @Override
        public void onCancel() {

            showingModal = false;

        }

        @Override
        public void onDismiss() {

            showingModal = false;

        }
    }
}
