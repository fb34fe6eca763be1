/*
 * Shows the photo list as a grid of cells and loads each Photo through a shared Glide request
 * builder. A cell tap goes from the view holder to the adapter and then to the outer
 * OnPhotoClickListener with the adapter position. The enabled and required flags live in the
 * adapter and are applied to every cell on bind.
 */
package com.solrafen.snappii.ui.view.MultiplePhotoInput;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.RequestBuilder;
import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.imageloader.Photo;

import java.util.ArrayList;
import java.util.List;

class PhotoSetRecyclerAdapter extends RecyclerView.Adapter<PhotoSetRecyclerAdapter.PhotoViewHolder>
        implements OnViewHolderClickListener {

    private final RequestBuilder<Drawable> glide;

    /**
     * setItems stores the caller's list itself, and clear empties that same list in place.
     */
    private List<Photo> photos = new ArrayList<>();

    private final OnPhotoClickListener photoClickListener;

    private boolean isEnabled = true;

    private boolean isRequired = false;

    PhotoSetRecyclerAdapter(OnPhotoClickListener photoClickListener, RequestBuilder<Drawable> glide) {
        this.photoClickListener = photoClickListener;
        this.glide = glide;
    }

    public void setEnabled(boolean isEnabled) {
        // Redraws all cells only when the flag actually changes.
        if (this.isEnabled == isEnabled) {
            return;
        }

        this.isEnabled = isEnabled;
        notifyDataSetChanged();
    }

    public void setRequired(boolean isRequired) {
        if (this.isRequired == isRequired) {
            return;
        }

        // No redraw happens here, so cells pick up the new flag the next time they are bound.
        this.isRequired = isRequired;
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.multiple_photo_cell_view, parent, false);
        return new PhotoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PhotoViewHolder holder, int position) {
        // State and the listener are applied on each bind because holders are recycled between
        // positions.
        initPhotoViewHolder(holder);

        Photo item = getItem(position);
        glide.load(item)
                .into((ImageView) holder.itemView);
    }

    void initPhotoViewHolder(PhotoViewHolder holder) {
        holder.itemView.setEnabled(isEnabled);
        ((SquareImageView) holder.itemView).setRequired(isRequired);
        holder.setOnViewHolderClickListener(this);
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    @Override
    public void onViewHolderClick(int position) {
        photoClickListener.onPhotoClick(position);
    }

    public void setItems(List<Photo> photos) {
        // Fails fast on null so getItemCount never dereferences a null list.
        checkNotNull(photos);
        this.photos = photos;
        notifyDataSetChanged();
    }

    public void clear() {
        photos.clear();
        notifyDataSetChanged();
    }

    protected Photo getItem(int position) {
        return photos.get(position);
    }

    private void checkNotNull(Object reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
    }

    interface OnPhotoClickListener {
        void onPhotoClick(int position);
    }

    protected static class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private OnViewHolderClickListener listener;

        PhotoViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
        }

        void setOnViewHolderClickListener(OnViewHolderClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            if (listener == null) {
                return;
            }

            int position = getAdapterPosition();
            // Ignores taps on a holder that no longer has an adapter position.
            if (RecyclerView.NO_POSITION == position) {
                return;
            }

            listener.onViewHolderClick(position);
        }
    }

}
