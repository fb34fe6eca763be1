/*
 * Puts an add-photo cell at position 0 ahead of the photos shown by the parent adapter: the count
 * grows by one, and positions from 1 on are shifted down by one before they reach photo data.
 */
package com.solrafen.snappii.ui.view.MultiplePhotoInput;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.solrafen.snappii.imageloader.Photo;

/**
 * The photos with a first cell that adds a photo.
 */
class AddingPhotoSetRecyclerAdapter extends PhotoSetRecyclerAdapter {

    private final OnPhotoAddingListener photoAddingListener;
    private final Drawable actionDrawable;

    AddingPhotoSetRecyclerAdapter(OnPhotoClickListener photoClickListener, RequestBuilder<Drawable> glide,
                                  OnPhotoAddingListener photoAddingListener, Drawable actionDrawable) {
        super(photoClickListener, glide);
        this.photoAddingListener = photoAddingListener;
        this.actionDrawable = actionDrawable;
    }

    @Override
    public void onBindViewHolder(PhotoViewHolder holder, int position) {
        if (position > 0) {
            super.onBindViewHolder(holder, position);
            return;
        }
        // Cell 0 gets the parent's holder setup but shows the action drawable instead of a photo.
        initPhotoViewHolder(holder);
        ImageView imageView = (ImageView) holder.itemView;
        // Cancels any Glide load still running for a recycled view, so a late photo cannot replace
        // the drawable.
        Glide.with(imageView).clear(imageView);
        imageView.setImageDrawable(actionDrawable);
    }

    @Override
    public int getItemCount() {
        return super.getItemCount() + 1;
    }

    @Override
    protected Photo getItem(int position) {
        return super.getItem(position - 1);
    }

    @Override
    public void onViewHolderClick(int position) {
        if (position == 0) {
            // A click on the first cell asks for a new photo instead of opening one.
            photoAddingListener.onAddPhoto();
        } else {
            super.onViewHolderClick(position - 1);
        }
    }

    interface OnPhotoAddingListener {
        void onAddPhoto();
    }
}
