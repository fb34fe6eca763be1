/*
 * Binds RSS items to rows of rss_row_layout. Each newly inflated row is styled once with the app
 * typeface, the given pixel text size and theme colors. Backgrounds alternate between two theme
 * colors by position parity. Descriptions are parsed as HTML. Each embedded image first shows a
 * copy of a placeholder layer drawable, and WrapperTarget later swaps in the Glide result, which
 * redraws the content TextView through RssImageGetter's callback. The row icon is loaded from the
 * item's media URL, or falls back to a built-in RSS icon.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.imageloader.GlideRequests;
import com.solrafen.snappii.rssfeeds.RssItem;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.ViewUtils;

import org.apache.commons.lang3.StringUtils;

public class RSSArrayAdapter extends ArrayAdapter<RssItem> {

    private final GlideRequests requests;
    private LayoutInflater inflater;
    /**
     * Template only; it is never drawn itself and is cloned once per inline image in
     * RssImageGetter.getDrawable.
     */
    private LayerDrawable imgPlaceholder;
    /**
     * Pixel size applied to the title, date and content only when a row is first inflated.
     */
    private float initTextSize;

    public RSSArrayAdapter(Context context, float initTextSize, GlideRequests requests) {
        super(context, R.layout.rss_row_layout);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.requests = requests;
        imgPlaceholder = (LayerDrawable) context.getResources().getDrawable(R.drawable.img_rss_placeholder);
        this.initTextSize = initTextSize;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Even and odd rows recycle separately, matching the alternating backgrounds set in
        // getView.
        return position % 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppTheme appTheme = SnappiiApplication.getAppTheme();
        final ItemViewHolder holder;
        // Styling runs only on inflation, so recycled rows keep the typeface, size and colors they
        // were created with.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.rss_row_layout, parent, false);
            holder = new ItemViewHolder(convertView);
            Typeface appTypeFace = StylingUtils.getAppTypeFace();

            holder.txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, initTextSize);
            holder.txtTitle.setTypeface(appTypeFace);
            holder.txtTitle.setTextColor(appTheme.getListHeaderColor());

            holder.txtDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, initTextSize);
            holder.txtDate.setTypeface(appTypeFace);
            holder.txtDate.setTextColor(appTheme.getListHeaderColor());

            holder.txtContent.setTypeface(appTypeFace);
            holder.txtContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, initTextSize);
            holder.txtContent.setTextColor(appTheme.getListTextColor());

            // holder is stored under a fixed tag key
            convertView.setTag(-17, holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag(-17);
        }
        // Set on every bind, because a recycled row may come from another position; for example,
        // position 3 gives 3 % 2 = 1 and gets the alternate color.
        if (position%2 == 0) {
            ViewUtils.setBackgroundDrawable(convertView, new ColorDrawable(appTheme.getListBackgroundColor()));
        }
        else {
            ViewUtils.setBackgroundDrawable(convertView, new ColorDrawable(appTheme.getListAltBackgroundColor()));
        }

        RssItem rssItem = getItem(position);
        holder.txtTitle.setText(rssItem.getTitle());
        holder.txtDate.setText(rssItem.getPubDate());
        String content = rssItem.getDescription();
        if (StringUtils.isNotBlank(content)) {
            // A new RssImageGetter is built on each bind, so every img tag in the description
            // starts its own Glide load.
            Spanned spanned = Html.fromHtml(content, new RssImageGetter(imgPlaceholder, requests, holder.txtContent), null);
            holder.txtContent.setText(spanned);
        } else {
            holder.txtContent.setText("");
        }
        String mediaContent = rssItem.getMediaContent();
        if (StringUtils.isBlank(mediaContent)) {
            // Cancels any load still pending from the row's previous item, so it cannot replace
            // the fallback icon after the row is recycled.
            requests.clear(holder.imageView);
            holder.imageView.setImageResource(R.drawable.rss_icon);
        } else {
            requests.asDrawable().fitCenter().load(mediaContent).into(holder.imageView);
        }

        return convertView;
    }

    /**
     * Releases inline-image loads for a row view; it does nothing when the view has no holder
     * under the adapter's tag key.
     */
    public void clear(View view) {
        Object tag = view.getTag(-17);
        if (tag instanceof ItemViewHolder) {
            ((ItemViewHolder) tag).clear();
        }
    }

    /**
     * Supplies drawables for img tags and acts as their callback, redrawing the owning TextView
     * whenever one of them changes.
     */
    public static final class RssImageGetter implements Html.ImageGetter, Drawable.Callback {
        private LayerDrawable drawable;
        private GlideRequests requests;
        private final TextView targetView;

        public RssImageGetter(LayerDrawable drawable, GlideRequests requests, TextView targetView) {
            this.drawable = drawable;
            this.requests = requests;
            this.targetView = targetView;
        }

        /**
         * Holds only the target from the most recent getDrawable call, and clear() cancels that
         * one alone.
         */
        private WrapperTarget target;

        @Override
        public Drawable getDrawable(String src) {
            // Returning null for a missing placeholder or a blank src makes Html.fromHtml render
            // the tag without an image.
            if (drawable == null || src.trim().isEmpty()) {
                return null;
            }
            // Cloning through the constant state gives each image its own layer drawable, so
            // replacing its image layer leaves the shared template and the other images untouched.
            LayerDrawable drawable = (LayerDrawable) this.drawable.getConstantState().newDrawable();
            drawable.setCallback(this);
            target = new WrapperTarget(drawable);
            requests.asDrawable().fitCenter().load(src).into(target);
            return drawable;
        }

        public void clear() {
            requests.clear(target);
        }

        /**
         * Empties the text, then, if the view's plain tag holds a getter, cancels that getter's
         * last load and removes the tag.
         */
        public static void clear(TextView view) {
            view.setText(null);
            final Object tag = view.getTag();
            if (tag instanceof RssImageGetter) {
                ((RssImageGetter) tag).clear();
                view.setTag(null);
            }
        }

        @Override
        public void invalidateDrawable(Drawable who) {
            targetView.invalidate();
        }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {

        }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {

        }
    }

    /**
     * Glide target that puts the drawable from every load state into the image layer of one cloned
     * placeholder.
     */
    private static class WrapperTarget extends SimpleTarget<Drawable> {

        private final LayerDrawable layerDrawable;

        WrapperTarget(LayerDrawable layerDrawable) {
            this.layerDrawable = layerDrawable;
        }

        @Override
        public void onLoadStarted(Drawable placeholder) {
            setDrawable(placeholder);
        }

        @Override
        public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
            setDrawable(drawable);
        }

        @Override
        public void onLoadFailed(Drawable errorDrawable) {
            setDrawable(errorDrawable);
        }

        @Override
        public void onLoadCleared(Drawable placeholder) {
            setDrawable(placeholder);
        }

        /**
         * A null drawable, such as when no error image is set, leaves the current layer as it is.
         */
        private void setDrawable(Drawable drawable) {
            if (drawable == null) {
                return;
            }
            // Both the layer and the whole LayerDrawable take the image's intrinsic size, so a
            // 300x200 image gives bounds (0, 0, 300, 200).
            Rect bounds = calcBounds(drawable);
            drawable.setBounds(bounds);
            layerDrawable.setDrawableByLayerId(R.id.image_rss_layer, drawable);
            layerDrawable.setBounds(bounds);
            layerDrawable.invalidateSelf();
        }

        private Rect calcBounds(Drawable drawable) {
            Rect bounds = new Rect();
            bounds.left = 0;
            bounds.top = 0;
            bounds.right = drawable.getIntrinsicWidth();
            bounds.bottom = drawable.getIntrinsicHeight();
            return bounds;
        }
    }

    /**
     * Caches the row's child views so that recycled rows skip findViewById.
     */
    private class ItemViewHolder {
        final View itemView;
        final TextView txtTitle;
        final TextView txtDate;
        final TextView txtContent;
        final ImageView imageView;

        ItemViewHolder(View itemView) {
            this.itemView = itemView;
            txtTitle = (TextView) itemView.findViewById(R.id.row_rss_title);
            txtDate = (TextView) itemView.findViewById(R.id.row_rss_date);
            txtContent = (TextView) itemView.findViewById(R.id.row_rss_content);
            imageView = (ImageView) itemView.findViewById(R.id.row_rss_icon);
        }

        void clear() {
            RssImageGetter.clear(txtContent);
        }
    }

}
