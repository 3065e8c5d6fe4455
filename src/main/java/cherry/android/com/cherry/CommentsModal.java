/*
 * Presents a dialog where the user picks one of ten preset comment labels or types their own text,
 * then hands the trimmed text back through a ServicesModalInterface. The caller sets the interface
 * and an arguments bundle before showing it. onCreateDialog inflates the layout and calls
 * initViews, which wraps each label view in a Comment keyed by its view id and fills the text box
 * and the first two labels from the bundle. Tapping a label goes through onClick to
 * toggleSelected, which copies that label into the text box. Save passes the text and the bundle's
 * service position to modalSave.
 */
package cherry.android.com.cherry;

import Adapters.ProcedureServicesAdapter;

import Interfaces.ServicesModalInterface;

import Models.InspectionViewModels.Comment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.HashMap;

public class CommentsModal extends DialogFragment implements View.OnClickListener {
    /**
     * Bundle keys the caller uses to prefill the text box and the first two labels;
     * DynamicCommentsModal also reads CUSTOM_COMMENT.
     */
    public static final String CUSTOM_COMMENT = "custom_comment";
    public static final String DEFAULT_COMMENT = "default_comment";
    public static final String DEFAULT_COMMENT2 = "default_comment2";
    /**
     * Maps each label's view id to its Comment; filled by makeComment and looked up by the id a
     * click reports, so every id must be registered before any lookup.
     */
    final HashMap<Integer, Comment> allComments = new HashMap<>();
    EditText customComment;
    /**
     * Receives the saved text; must be set before Save is tapped, because the Save handler calls
     * it without a null check.
     */
    ServicesModalInterface iComm;

    /**
     * @param iComm interface to modal communication
     */
    public void setInterface(ProcedureServicesAdapter.ServiceSurfaceView iComm) {
        this.iComm = iComm;
    }

    /**
     * Requires a non-null arguments bundle. Each label is registered before the allComments
     * lookups below, which would otherwise return null.
     */
    private void initViews(View view) {
        makeComment(view, R.id.commentText1);
        makeComment(view, R.id.commentText2);
        makeComment(view, R.id.commentText3);
        makeComment(view, R.id.commentText4);
        makeComment(view, R.id.commentText5);
        makeComment(view, R.id.commentText6);
        makeComment(view, R.id.commentText7);
        makeComment(view, R.id.commentText8);
        makeComment(view, R.id.commentText9);
        makeComment(view, R.id.commentText10);

        customComment = view.findViewById(R.id.customComment);

        String customCommentText = this.getArguments().getString(CUSTOM_COMMENT);
        String defaultComment = this.getArguments().getString(DEFAULT_COMMENT);
        String defaultComment2 = this.getArguments().getString(DEFAULT_COMMENT2);

        // An absent key returns null, which leaves the text box or that label as the layout
        // defines it.
        if (customCommentText != null) {
            customComment.setText(customCommentText);
        }

        if (defaultComment != null) {
            this.allComments.get(R.id.commentText1).getTextView().setText(defaultComment);
        }

        if (defaultComment2 != null) {
            this.allComments.get(R.id.commentText2).getTextView().setText(defaultComment2);
        }


        // Labels three to ten are fixed and ignore the bundle.
        this.allComments.get(R.id.commentText3).getTextView().setText("Damaged Prior To Service");
        this.allComments.get(R.id.commentText4).getTextView().setText("Additional Parts Required for Repair/Replacement");
        this.allComments.get(R.id.commentText5).getTextView().setText("Missing Prior To Service");
        this.allComments.get(R.id.commentText6).getTextView().setText("Safety Concern");
        this.allComments.get(R.id.commentText7).getTextView().setText("Advanced Inspection Recommended");
        this.allComments.get(R.id.commentText8).getTextView().setText("Declined By Customer");
        this.allComments.get(R.id.commentText9).getTextView().setText("See Pictures for Details");
        this.allComments.get(R.id.commentText10).getTextView().setText("Customer's Own Part/Fluid");

        customComment.setImeOptions(EditorInfo.IME_ACTION_DONE);
        customComment.setRawInputType(InputType.TYPE_CLASS_TEXT);
    }

    /**
     * Wraps one label view in a Comment, routes its clicks to this fragment's onClick, and stores
     * it under the view id.
     */
    private void makeComment(View view, int id) {
        Comment comment = new Comment();
        comment.setTextView(view.findViewById(id));
        comment.getTextView().setOnClickListener(this);
        this.allComments.put(id, comment);
    }

    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        View view = this.getActivity().getLayoutInflater().inflate(R.layout.fragment_comment_modal, null);
        initViews(view);

        // Bundle.getInt yields 0 when the key is missing, so a caller that omits it saves against
        // position 0.
        final int selectedServicePosition = this.getArguments().getInt(ProcedureServicesAdapter.SELECTED_SERVICE_POSITION);


        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder
                .setView(view)
                .setCancelable(true)
                .setPositiveButton("Save", null)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ((InputMethodManager) CommentsModal.this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(customComment.getWindowToken(), 0);
                        dismiss();
                    }
                });
        //Override the 'Save' button so it does not close the dialog on its own
        final AlertDialog mAlertDialog = builder.create();
        mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // getButton is only usable once the dialog is shown, which is why this is done in
                // the show listener; the new click handler leaves the dialog open unless it calls
                // dismiss.
                Button button = mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Same as: the store does not require comments, or the trimmed text is
                        // non-empty. With the requirement on and only spaces typed, getComment
                        // returns an empty string and the tap does nothing.
                        if ((AppController.getCurrentUser().getSelectedStore().isRequireComment() && !getComment().isEmpty())
                                || !AppController.getCurrentUser().getSelectedStore().isRequireComment()) {
                            ((InputMethodManager) CommentsModal.this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(customComment.getWindowToken(), 0);
                            // The store flag is read on each tap from AppController, not captured
                            // when the dialog was built.
                            iComm.modalSave(getComment(), selectedServicePosition, ProcedureServicesAdapter.COMMENT);
                            dismiss();

                        }
                    }
                });
            }
        });
        return mAlertDialog;
    }

    @Override
    public void onClick(View view) {
        this.toggleSelected(view.getId());
    }

    private String getComment() {
        return customComment.getText().toString().trim();
    }


    /**
     * Every comment that reports itself pressed is toggled first, then the tapped one is toggled.
     * The text box is overwritten, not appended to: picking label 4 after label 3 leaves only
     * label 4's text.
     */
    private void toggleSelected(int id) {

        for (int key : this.allComments.keySet()) {
            if (this.allComments.get(key).isPressed()) {
                this.allComments.get(key).toggleBackgroundColor(getContext());
            }
        }

        customComment.setText(this.allComments.get(id).getTextView().getText().toString());
        this.allComments.get(id).toggleBackgroundColor(getContext());
    }

}
