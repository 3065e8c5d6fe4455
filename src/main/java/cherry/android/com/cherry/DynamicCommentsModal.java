/*
 * Shows a dialog with a two-column grid of comment labels taken from a list of ServiceComment,
 * above a text box; tapping a label adds or removes its text in the box, and Save sends the
 * trimmed box text with the bundle's service position to the modal interface. The caller supplies
 * the interface, the list through setComments and an arguments bundle, and the grid is rebuilt
 * whenever the list or the view changes. When the selected store requires a comment, the dialog
 * has no Cancel button and cannot be cancelled with Back or an outside tap.
 */
package cherry.android.com.cherry;

import Adapters.ProcedureServicesAdapter;

import Interfaces.ServicesModalInterface;

import Models.Service.ServiceComment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class DynamicCommentsModal extends DialogFragment implements DynamicCommentsAdapter.ItemClickListener {

    /**
     * Held by reference and handed unchanged to the adapter; positions reported by grid taps index
     * into this list.
     */
    public List<ServiceComment> allComments;
    EditText customComment;
    ServicesModalInterface iComm;
    RecyclerView rvCommentGrid;
    DynamicCommentsAdapter adapter;

    /**
     * @param iComm interface to modal communication
     */
    public void setInterface(ProcedureServicesAdapter.ServiceSurfaceView iComm) {
        this.iComm = iComm;
    }

    /**
     * @param iComm interface to modal communication
     */
    public void setInterface(ServicesModalInterface iComm) {
        this.iComm = iComm;
    }

    private void initViews(View view) {
        customComment = view.findViewById(R.id.customComment);
        rvCommentGrid = view.findViewById(R.id.rvCommentGrid);

        customComment.setImeOptions(EditorInfo.IME_ACTION_DONE);
        customComment.setRawInputType(InputType.TYPE_CLASS_TEXT);

        // Builds the grid for a list that was set before the dialog was created.
        reloadRecycler();
    }

    /**
     * Can be called before the dialog exists; reloadRecycler then does nothing and initViews
     * builds the grid later.
     */
    public void setComments(List<ServiceComment> allComments) {
        this.allComments = allComments;
        reloadRecycler();
    }

    private void reloadRecycler() {
        if (rvCommentGrid != null) {
            rvCommentGrid.setLayoutManager(new GridLayoutManager(this.getActivity(), 2));
            adapter = new DynamicCommentsAdapter(getContext(), allComments);
            adapter.setClickListener(this);
            rvCommentGrid.setAdapter(adapter);
        }
    }

    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        View view = this.getActivity().getLayoutInflater().inflate(R.layout.fragment_dynamic_comment_modal, null);
        initViews(view);

        final int selectedServicePosition = this.getArguments().getInt(ProcedureServicesAdapter.SELECTED_SERVICE_POSITION);
        String customCommentText = this.getArguments().getString(CommentsModal.CUSTOM_COMMENT);
        // A missing custom comment yields null, which the text box shows as empty.
        customComment.setText(customCommentText);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder
                .setView(view)
                .setPositiveButton("Save", null);

        // Read once here to shape the buttons and cancel behaviour; the Save handler checks the
        // flag again on each tap.
        Boolean requireComment = AppController.getCurrentUser().getSelectedStore().isRequireComment();
        if (!requireComment) {
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    ((InputMethodManager) DynamicCommentsModal.this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(customComment.getWindowToken(), 0);
                    dismiss();
                }
            });
        }

        // Set on both the builder and the fragment, because DialogFragment applies its own
        // cancelable flag to the dialog it shows.
        builder.setCancelable(!requireComment); setCancelable(!requireComment);

        //Override the 'Save' button so it does not close the dialog on its own
        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(dialog ->
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                // Same gate as in CommentsModal: save when comments are optional or the trimmed
                // text is non-empty.
                if ((AppController.getCurrentUser().getSelectedStore().isRequireComment() && !getComment().isEmpty()) || !AppController.getCurrentUser().getSelectedStore().isRequireComment()) {
                    ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(customComment.getWindowToken(), 0);
                    iComm.modalSave(getComment(), selectedServicePosition, ProcedureServicesAdapter.COMMENT);
                    dismiss();
                }
            })
        );
        return alertDialog;
    }

    private String getComment() {
        return customComment.getText().toString().trim();
    }

    @Override
    public void onItemClick(View view, int position) {
        // Toggles by substring. On "A, B", tapping B gives "A"; tapping A gives "B"; tapping C
        // gives "A, B, C". A comment found inside other text counts as present, and that text is
        // cut out. A tap while the grid relayouts has no position and is ignored.
        if (position == RecyclerView.NO_POSITION) return;
        String currentText = customComment.getText().toString().trim();
        String commentText = allComments.get(position).getText().trim();
        if (!currentText.contains(commentText)) {
            if (currentText.length() > 0) currentText += ", ";

            currentText += commentText;
        } else {
            // The leading-separator form is tried first so removing a later item also drops its
            // own separator. Example: "A, B, C" with B tapped gives "A, C". Each form replaces
            // every occurrence.
            if (currentText.contains(", " + commentText)) currentText = currentText.replace(", " + commentText, "");
            else if (currentText.contains(commentText + ", ")) currentText = currentText.replace(commentText + ", ", "");
            else currentText = currentText.replace(commentText, "");
        }

        // Trimming clears edge spaces left behind when the bare text was removed.
        customComment.setText(currentText.trim());
    }
}
