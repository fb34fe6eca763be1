/*
 * Shows a list of shared values as cards in a RecyclerView, one card per value, with a holder
 * class for each kind of value: plain text, image, video thumbnail with a play button, or audio
 * player. Each holder builds on a common card layout and adds its own content into that card's
 * container. The adapter keeps the caller's list by reference, so a card's remove button deletes
 * the entry from that same list, which getItems also returns. The codes from getItemViewType must
 * match the switch in onCreateViewHolder.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.AudioPlayer;
import com.solrafen.snappii.config.themes.ControlTheme;
import com.solrafen.snappii.imageloader.GlideApp;
import com.solrafen.snappii.ui.view.SAudioPLayerView;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.values.SAudioValue;
import com.solrafen.snappii.values.SFileValue;
import com.solrafen.snappii.values.SImageValue;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SVideoValue;

import java.io.File;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class ShareInputArrayAdapter extends RecyclerView.Adapter<ShareInputArrayAdapter.ShareItemViewHolder> {

    /**
     * Held by reference, not copied, so removals made through the cards change the caller's list
     * too.
     */
    private List<SValue> shareItemsList;

    public ShareInputArrayAdapter(List<SValue> shareItemsList) {
        this.shareItemsList = shareItemsList;
    }

    @Override
    public ShareItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View containerView = inflater.inflate(R.layout.share_item_layout, parent, false);
        ShareItemViewHolder holder;
        // Codes match getItemViewType: 0 text, 1 image, 2 video, 3 audio. Any other code falls
        // back to a text card.
        switch (viewType) {
            case 1:
                holder = new ImageItemViewHolder(containerView);
                break;
            case 0:
                holder = new TextItemViewHolder(containerView);
                break;
            case 2:
                holder = new VideoItemViewHolder(containerView);
                break;
            case 3:
                holder = new AudioItemViewHolder(containerView);
                break;
            default:
                holder = new TextItemViewHolder(containerView);
                break;
        }

        // Set once per holder when it is created. It removes the entry at the position the holder
        // reports at click time, then notifies that single removal so only that row is animated
        // out.
        holder.setOnItemRemoveListener(new ShareItemViewHolder.onItemRemoveListener() {
            @Override
            public void onItemRemove(int position) {
                shareItemsList.remove(position);
                notifyItemRemoved(position);
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(ShareItemViewHolder holder, int position) {
        SValue value = shareItemsList.get(position);
        holder.bind(value);
    }

    @Override
    public int getItemCount() {
        return shareItemsList.size();
    }

    /**
     * The first matching check wins. Any value that is not an image, video or audio value gets
     * type 0 and is shown as text through its toString.
     */
    @Override
    public int getItemViewType(int position) {
        SValue value = shareItemsList.get(position);
        if (value instanceof SImageValue) {
            return 1;
        }
        if (value instanceof SVideoValue) {
            return 2;
        }
        if (value instanceof SAudioValue) {
            return 3;
        }
        return 0;
    }

    public List<SValue> getItems() {
        return shareItemsList;
    }

    public boolean isEmpty() {
        // Treats a null list the same as an empty one.
        return (shareItemsList == null) || shareItemsList.isEmpty();
    }

    /**
     * Finds the card, content container and remove button in the shared item layout. Subclasses
     * put their content into the container through inflateView and must call super.bind so the
     * remove button and card colour are set.
     */
    abstract static class ShareItemViewHolder extends RecyclerView.ViewHolder {
        private onItemRemoveListener onItemRemoveListener;
        private CardView cardView;
        private ViewGroup container;
        private ImageButton removeItemButton;

        public ShareItemViewHolder(View itemView) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.root_card_view);
            container = (ViewGroup) itemView.findViewById(R.id.item_container);
            removeItemButton = (ImageButton) itemView.findViewById(R.id.remove_button);
            // Tints both the icon and, when there is one, the button's background with the theme's
            // list header colour.
            removeItemButton.setColorFilter(SnappiiApplication.getAppTheme().getListHeaderColor(), PorterDuff.Mode.SRC_IN);
            if (removeItemButton.getBackground() != null) {
                removeItemButton.getBackground().setColorFilter(SnappiiApplication.getAppTheme().getListHeaderColor(), PorterDuff.Mode.SRC_IN);
            }
        }

        public void setOnItemRemoveListener(onItemRemoveListener onItemRemoveListener) {
            this.onItemRemoveListener = onItemRemoveListener;
        }

        protected View inflateView(int resource) {
            LayoutInflater inflater = LayoutInflater.from(itemView.getContext());
            // The view is inflated against itemView only to get layout params (attachToRoot is
            // false), then added to the container. Views added by repeated calls stack up in the
            // container in call order.
            View view = inflater.inflate(resource, (ViewGroup) itemView, false);
            container.addView(view);
            return view;
        }

        protected ViewGroup getContainer() {
            return container;
        }

        public void bind(SValue value) {
            // A new listener is made on each bind, but it reads the position only when clicked.
            // After earlier removals it still targets the current index, and it ignores
            // NO_POSITION, the value reported while the item is being removed or is not bound.
            View.OnClickListener removeButtonClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (onItemRemoveListener != null && position != RecyclerView.NO_POSITION) {
                        onItemRemoveListener.onItemRemove(position);
                    }
                }
            };
            int cardBkgColor = SnappiiApplication.getAppTheme().getListBackgroundColor();
            cardView.setCardBackgroundColor(cardBkgColor);
            removeItemButton.setOnClickListener(removeButtonClickListener);
        }

        interface onItemRemoveListener {
            void onItemRemove(int position);
        }
    }

    static class TextItemViewHolder extends ShareItemViewHolder {
        private TextView shareItemValue;

        public TextItemViewHolder(View itemView) {
            super(itemView);
            shareItemValue = (TextView) inflateView(R.layout.share_text_item);
            Config config = SnappiiApplication.getConfig();
            // The size is applied in raw pixels after scaling, for example 14 * 1.5 = 21 px.
            float size = config.getInitTextSize();
            Typeface typeface = StylingUtils.getAppTypeFace();
            float scale = (float) config.getScale();
            shareItemValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * scale);
            int listHeaderColor = SnappiiApplication.getAppTheme().getListHeaderColor();
            shareItemValue.setTextColor(listHeaderColor);
            shareItemValue.setTypeface(typeface);
        }

        @Override
        public void bind(SValue value) {
            super.bind(value);
            // The text shown is whatever the value's toString returns.
            String text = value.toString();
            shareItemValue.setText(text);
        }
    }

    static class ImageItemViewHolder extends ShareItemViewHolder {
        protected ImageView shareItemPhoto;

        public ImageItemViewHolder(View itemView) {
            super(itemView);
            shareItemPhoto = (ImageView) inflateView(R.layout.share_image_item).findViewById(R.id.share_item_photo);
        }

        /**
         * Hook for the source to load. The video holder overrides it to show the thumbnail instead
         * of the file itself.
         */
        protected String getImagePath(SFileValue value) {
            return value.getPath();
        }

        @Override
        public void bind(SValue value) {
            super.bind(value);
            String path = getImagePath((SFileValue) value);
            // Both the disk cache and the memory cache are skipped, so the image is read again on
            // every bind and a file rewritten at the same path shows its new content.
            GlideApp.with(itemView)
                    .load(path)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(shareItemPhoto);
        }
    }

    /**
     * Reuses the image card to show the thumbnail, then adds the video layout with the play button
     * into the same container after the image.
     */
    static class VideoItemViewHolder extends ImageItemViewHolder {
        private ImageButton playButton;

        public VideoItemViewHolder(View itemView) {
            super(itemView);
            View contentView = inflateView(R.layout.share_video_item);
            playButton = (ImageButton) contentView.findViewById(R.id.play_button);
        }

        @Override
        protected String getImagePath(SFileValue value) {
            return ((SVideoValue) value).getThumbnail();
        }

        @Override
        public void bind(final SValue value) {
            super.bind(value);
            final SVideoValue videoValue = (SVideoValue) value;
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = itemView.getContext();
                    Intent shareVideoIntent = new Intent(Intent.ACTION_VIEW);
                    String path = videoValue.getPath();
                    Uri base = Uri.parse(path);

                    // A path with no scheme is treated as a local file path. It is wrapped through
                    // FileUtils into a provider URI, and read permission is granted to the viewer
                    // app. For example, "/storage/clips/a.mp4" is converted, while a path starting
                    // with "content:" is passed on as it is.
                    if (StringUtils.isEmpty(base.getScheme())) {
                        base = FileUtils.convertUriForFileProvider(context, new File(videoValue.getPath()));
                        shareVideoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    shareVideoIntent.setDataAndType(base, "video/*");
                    if (shareVideoIntent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(shareVideoIntent);
                    } else {
                        Timber.e("No applications to share a message found on device");
                        Toast.makeText(context, "No applications to share a message found on device", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    static class AudioItemViewHolder extends ShareItemViewHolder {
        private SAudioPLayerView playerView;

        public AudioItemViewHolder(View itemView) {
            super(itemView);
            // The "audio-player" control config is shared app-wide. If it has no colour theme yet,
            // one is built from the app's button theme, made translucent and given the list header
            // text colour, then stored back on the config. Holders created later find the theme
            // already set and use it as it is.
            AudioPlayer playerConfig = (AudioPlayer) SnappiiApplication.getConfig().getControlById("audio-player");
            if (playerConfig.getColorTheme() == null) {
                ControlTheme colorTheme = SnappiiApplication.getAppTheme().getButtonTheme();
                colorTheme.setTranslucent(true);
                colorTheme.setTextColor(SnappiiApplication.getAppTheme().getListHeaderColor());
                playerConfig.setColorTheme(colorTheme);
            }

            Context context = itemView.getContext();

            // The player view is built in code rather than inflated. It fills the container's
            // width and wraps its height.
            playerView = SAudioPLayerView.createView(context, playerConfig);

            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            playerView.setLayoutParams(layoutParams);

            ViewGroup container = getContainer();
            container.addView(playerView);
        }

        @Override
        public void bind(SValue value) {
            super.bind(value);
            // Tags the player with the adapter position it is bound to. The tag is set again on
            // every bind, because holders are reused for other rows.
            playerView.setTag(getAdapterPosition());
            playerView.setValue((SAudioValue) value);
        }
    }
}
