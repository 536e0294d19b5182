// Stand-in for BSImagePicker (com.asksira.android:bsimagepicker), not served by any registry: a bottom sheet that lists the device's images (MediaStore) after a gallery tile, and hands the one picked to the host's OnSingleImageSelectedListener.
package com.asksira.bsimagepicker;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class BSImagePicker extends BottomSheetDialogFragment {
    public interface OnSingleImageSelectedListener {
        void onSingleImageSelected(Uri uri, String tag);
    }

    private static final int REQUEST_GALLERY = 2001;

    private OnSingleImageSelectedListener listener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (getParentFragment() instanceof OnSingleImageSelectedListener)
            listener = (OnSingleImageSelectedListener) getParentFragment();
        else if (context instanceof OnSingleImageSelectedListener)
            listener = (OnSingleImageSelectedListener) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        int spanCount = args.getInt("spanCount", 3);
        RecyclerView list = new RecyclerView(requireContext());
        list.setLayoutManager(new GridLayoutManager(requireContext(), spanCount));
        list.setAdapter(new TileAdapter(loadImages(args.getInt("maximumDisplayingImages", Integer.MAX_VALUE)),
                args.getBoolean("showGalleryTile", true), spanCount, args.getInt("gridSpacing", 0)));
        return list;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() instanceof BottomSheetDialog && getArguments() != null)
            ((BottomSheetDialog) getDialog()).getBehavior().setPeekHeight(getArguments().getInt("peekHeight", Utils.dp2px(360)));
    }

    /** The newest images first, from MediaStore. */
    private List<Uri> loadImages(int max) {
        List<Uri> uris = new ArrayList<>();
        Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        try (Cursor cursor = requireContext().getContentResolver().query(collection,
                new String[]{MediaStore.Images.Media._ID}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext() && uris.size() < max)
                uris.add(ContentUris.withAppendedId(collection, cursor.getLong(0)));
        } catch (RuntimeException ignored) {
            // no readable media store: only the gallery tile shows
        }
        return uris;
    }

    private void select(Uri uri) {
        if (listener != null)
            listener.onSingleImageSelected(uri, getArguments() != null ? getArguments().getString("tag") : null);
        if (getArguments() == null || getArguments().getBoolean("dismissOnSelect", true))
            dismissAllowingStateLoss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_GALLERY && resultCode == Activity.RESULT_OK && data != null && data.getData() != null)
            select(data.getData());
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    private class TileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<Uri> images;
        private final boolean galleryTile;
        private final int spanCount;
        private final int spacing;

        TileAdapter(List<Uri> images, boolean galleryTile, int spanCount, int spacing) {
            this.images = images;
            this.galleryTile = galleryTile;
            this.spanCount = spanCount;
            this.spacing = spacing;
        }

        @Override
        public int getItemViewType(int position) {
            // No camera tile is ever added here, unlike the library, which also offers one unless
            // it is hidden.
            return galleryTile && position == 0 ? 1 : 0;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            int side = Math.max(parent.getWidth() / spanCount, Utils.dp2px(100)) - spacing;
            View tile;
            if (viewType == 1) {
                TextView text = new TextView(parent.getContext());
                text.setText("Gallery");
                text.setGravity(Gravity.CENTER);
                tile = text;
            } else {
                ImageView image = new ImageView(parent.getContext());
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                tile = image;
            }
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, side);
            params.setMargins(spacing / 2, spacing / 2, spacing / 2, spacing / 2);
            tile.setLayoutParams(params);
            return new RecyclerView.ViewHolder(tile) {};
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) == 1) {
                holder.itemView.setOnClickListener(v -> startActivityForResult(
                        new Intent(Intent.ACTION_PICK).setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*"),
                        REQUEST_GALLERY));
                return;
            }
            Uri uri = images.get(galleryTile ? position - 1 : position);
            Glide.with(holder.itemView).load(uri).into((ImageView) holder.itemView);
            holder.itemView.setOnClickListener(v -> select(uri));
        }

        @Override
        public int getItemCount() {
            return images.size() + (galleryTile ? 1 : 0);
        }
    }
}
