/*
 * Base for inspection service screens that can request a photo or media. setMediaSelect records
 * which service type and list row asked, then startMediaSelect attaches the camera button to that
 * service of the selected inspection and launches MediaSelectActivity for a result.
 */
package cherry.android.com.cherry;

import Adapters.ProcedureServicesAdapter;

import Models.InspectionViewModels.InspectionButtonImage;
import Models.Vehicle;

import android.content.Intent;

public class ServicesDelegateActivity extends SearchStateDelegateActivity
{
    public enum ServiceType
    {
        GENERAL, BRAKES, TIRES
    };

    protected ServiceType mediaType = ServiceType.GENERAL;
    protected ServiceType commentType = ServiceType.GENERAL;

    /**
     * -1 means no row is chosen, and then startMediaSelect attaches no camera button.
     */
    protected int mediaPosition = -1;
    protected int commentPosition = -1;

    protected InspectionButtonImage mediaTakePhoto = null;

    public void setMediaSelect(ServiceType type, int position)
    {
        setMediaSelect(type, position, null);
    }

    public void setMediaSelect(ServiceType type, int position, InspectionButtonImage byCamera)
    {
        mediaType = type;
        mediaPosition = position;
        // Only GENERAL requests replace the stored camera button; BRAKES or TIRES requests pass on
        // whatever button was stored before.
        if (mediaType == ServiceType.GENERAL)
            mediaTakePhoto = byCamera;

        startMediaSelect(type, mediaTakePhoto);
    }

    public void startMediaSelect(ServiceType type, InspectionButtonImage byCamera)
    {
        if (mediaPosition>=0)
            AppController.getSelectedInspection().getCustomer().getProcedure().getServices().get(mediaPosition).camera_button = byCamera;
        // The result arrives in onActivityResult with request code MEDIA_REQUEST, so the handler
        // must match that code.
        startActivityForResult(new Intent(this, MediaSelectActivity.class), ProcedureServicesAdapter.MEDIA_REQUEST);
    }

    public Vehicle getVehicle()
    {
        return AppController.getSelectedInspection().getVehicle();
    }
}
