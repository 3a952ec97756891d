package com.ixravio.ion.imaging.capture;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the details of a captured picture: its image type, one of the content types the server
 * offers, and notes. Save is enabled only once a type is chosen; it hands the type's key and the
 * notes to the listeners.
 */
public class ImageDetailsDialogFragment extends DialogFragment
        implements MediaContentTypesRetriever.MediaContentTypesRetrieverListener {

    /**
     * Told of the chosen image type (its content type key) and the notes.
     */
    public interface ImageDetailsDialogListener {
        void onImageInfoSelected(String imageType, String parameters);
    }

    public final List<ImageDetailsDialogListener> listeners = new ArrayList<>();
    public final List<MediaContentType> contentTypes = new ArrayList<>();

    public ArrayAdapter<String> contentTypeAdapter;
    public ListView contentTypeList;
    public TextView contentTypeStatus;
    public EditText notesText;
    public Button saveButton;

    public void addImageDetailsDialogListener(ImageDetailsDialogListener listener) {
        listeners.add(listener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_details_camera, container, false);
        contentTypeList = view.findViewById(R.id.image_details_type_list);
        contentTypeStatus = view.findViewById(R.id.image_details_type_status);
        notesText = view.findViewById(R.id.image_details_notes);
        saveButton = view.findViewById(R.id.image_details_save_button);

        contentTypeAdapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_single_choice, new ArrayList<String>());
        contentTypeList.setAdapter(contentTypeAdapter);
        contentTypeList.setOnItemClickListener(new ContentTypeClickListener(this));

        saveButton.setOnClickListener(v -> save());
        view.findViewById(R.id.image_details_cancel_button).setOnClickListener(v -> close());

        view.getViewTreeObserver().addOnGlobalLayoutListener(new FirstLayoutListener(this, view));

        new MediaContentTypesRetriever().retrieveContentTypes(this);
        return view;
    }

    @Override
    public void contentTypesRetrieved(MediaContentTypesResponse mediaContentTypes) {
        if (contentTypeAdapter == null) {
            return;
        }
        contentTypes.clear();
        contentTypeAdapter.clear();
        for (MediaContentType contentType : mediaContentTypes.getContentType()) {
            contentTypes.add(contentType);
            contentTypeAdapter.add(contentType.getDisplay());
        }
        contentTypeStatus.setVisibility(View.GONE);
        updateSaveButtonState();
    }

    @Override
    public void contentTypesRetrievalFailed() {
        if (contentTypeStatus == null) {
            return;
        }
        contentTypeStatus.setText(R.string.image_details_types_error);
        contentTypeStatus.setVisibility(View.VISIBLE);
        updateSaveButtonState();
    }

    /**
     * Save is enabled only while one of the content types is chosen.
     */
    public void updateSaveButtonState() {
        if (saveButton != null) {
            saveButton.setEnabled(getSelectedContentType() != null);
        }
    }

    /**
     * Shown over the whole screen, the details start below the patient banner so that it stays in
     * sight.
     */
    public void resizeForDemographics() {
        View view = getView();
        View banner = requireActivity().findViewById(R.id.demographics_container);
        View content = requireActivity().findViewById(android.R.id.content);
        if (getShowsDialog() || view == null || banner == null || content == null
                || banner.getVisibility() != View.VISIBLE
                || !(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        int[] bannerLocation = new int[2];
        int[] contentLocation = new int[2];
        banner.getLocationInWindow(bannerLocation);
        content.getLocationInWindow(contentLocation);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.topMargin = bannerLocation[1] - contentLocation[1] + banner.getHeight();
        view.setLayoutParams(params);
    }

    private MediaContentType getSelectedContentType() {
        int position = contentTypeList == null ? ListView.INVALID_POSITION : contentTypeList.getCheckedItemPosition();
        if (position == ListView.INVALID_POSITION || position >= contentTypes.size()) {
            return null;
        }
        return contentTypes.get(position);
    }

    private void save() {
        MediaContentType contentType = getSelectedContentType();
        if (contentType == null) {
            // No type chosen: nothing is saved.
            return;
        }
        String notes = notesText.getText().toString();
        for (ImageDetailsDialogListener listener : new ArrayList<>(listeners)) {
            listener.onImageInfoSelected(contentType.getKey(), notes);
        }
        close();
    }

    /**
     * Closes the details the way they were shown: a dialog is dismissed; added over the content on
     * the back stack, their back-stack entry is popped.
     */
    private void close() {
        if (getShowsDialog()) {
            dismiss();
        } else {
            getParentFragmentManager().popBackStack();
        }
    }
}
