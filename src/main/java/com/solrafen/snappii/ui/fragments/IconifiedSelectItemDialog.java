/*
 * Shows a single-choice list dialog in which each row carries an icon inside a coloured circle,
 * and reports the tapped row index to the hosting activity. Callers fill a Builder with titles and
 * icon resource ids; build checks them and stores everything in the fragment arguments.
 * onCreateDialog reads those arguments back to make an AlertDialog backed by ItemsAdapter. A tap
 * is routed through onItemChosenSelected to the activity, which must implement
 * ItemChoosingListener, and the titles and icons lists are matched by position.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.ui.ColoredCircleDrawable;

import java.util.ArrayList;

public class IconifiedSelectItemDialog extends DialogFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments come from Builder.build; a fragment created without them fails here instead of
        // showing an empty list.
        Bundle arguments = getArguments();
        if ( arguments == null ) {
            throw new IllegalArgumentException( "Start arguments must be specified" );
        }
        ArrayList<String> titles = arguments.getStringArrayList( "ITEM_TITLES" );
        ArrayList<Integer> icons = arguments.getIntegerArrayList( "ITEM_ICONS" );
        int iconBackground = arguments.getInt( "ITEM_ICON_BACKGROUND", 0 );
        int iconColor = arguments.getInt( "ITEM_ICON_COLOR", -1 );
        String title = arguments.getString( "DIALOG_TITLE" );
        boolean cancelable = arguments.getBoolean( "cancelable", false );
        // The same cancelable flag is applied both to the fragment and to the AlertDialog builder
        // below.
        setCancelable( cancelable );
        DialogInterface.OnClickListener listener;
        listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the zero-based position of the tapped row in the titles list, for
                // example 2 for the third item.
                onItemChosenSelected( which );
            }
        };
        return new AlertDialog.Builder( getActivity() )
                .setTitle( title )
                .setAdapter( new ItemsAdapter( getActivity(), iconColor, iconBackground, icons, titles ), listener )
                .setCancelable( cancelable )
                .create();
    }

    /**
     * Looks the activity up at tap time rather than caching it, so the current host receives the
     * call; a host that does not implement ItemChoosingListener gets a ClassCastException.
     */
    private void onItemChosenSelected(int which) {
        FragmentActivity activity = getActivity();
        if ( !(activity instanceof ItemChoosingListener) ) {
            throw new ClassCastException( "Activity must implement ItemChoosingListenr" );
        }
        ItemChoosingListener listener;
        listener = (ItemChoosingListener) activity;
        listener.onItemChosen( which );
    }

    public interface ItemChoosingListener {
        void onItemChosen(int position);
    }

    /**
     * Collects the dialog's inputs; items and icons are required and must have the same size,
     * while title defaults to an empty string and cancellable to false.
     */
    public static class Builder {
        private String title = "";
        private ArrayList<String> items;
        private int iconColor;
        private ArrayList<Integer> icons;
        private int iconBackgroundColor;
        private boolean cancellable = false;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setItems(ArrayList<String> items) {
            this.items = items;
            return this;
        }

        public Builder setIcons(ArrayList<Integer> icons) {
            this.icons = icons;
            return this;
        }

        public Builder setIconBackground(int color) {
            iconBackgroundColor = color;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancellable = cancelable;
            return this;
        }

        /**
         * For example, 3 titles with 2 icons throws IllegalStateException here, because
         * ItemsAdapter reads icons.get(position) for every title row.
         */
        public DialogFragment build() {
            if ( items == null ) {
                throw new IllegalStateException( "Items must be specified" );
            }
            if ( icons == null ) {
                throw new IllegalStateException( "Icons must be specified" );
            }
            if ( icons.size() != items.size() ) {
                throw new IllegalStateException( "Size of icons and items arrays must be equal" );
            }
            IconifiedSelectItemDialog dialog = new IconifiedSelectItemDialog();
            Bundle bundle = new Bundle();
            bundle.putStringArrayList( "ITEM_TITLES", items );
            bundle.putIntegerArrayList( "ITEM_ICONS", icons );
            bundle.putInt( "ITEM_ICON_BACKGROUND", iconBackgroundColor );
            bundle.putInt( "ITEM_ICON_COLOR", iconColor );
            bundle.putString( "DIALOG_TITLE", title );
            bundle.putBoolean( "cancelable", cancellable );
            dialog.setArguments( bundle );
            return dialog;
        }
    }

    /**
     * Uses the platform select_dialog_item row, whose view is cast to TextView in getView, and
     * adds the icon as a left compound drawable; ArrayAdapter fills in the title text.
     */
    private class ItemsAdapter extends ArrayAdapter<String> {
        private final Context context;
        private final int iconColor;
        private int iconBackground;
        private ArrayList<Integer> icons;
        private final ArrayList<String> titles;

        public ItemsAdapter(Context context, int color, int iconBackground,
                            ArrayList<Integer> icons, ArrayList<String> items) {
            super(context, android.R.layout.select_dialog_item, items);
            this.context = context;
            this.iconColor = color;
            this.iconBackground = iconBackground;
            this.icons = icons;
            this.titles = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView( position, convertView, parent );
            Integer iconResource = icons.get( position );
            Context context = view.getContext();
            iconResource = iconResource == null ? 0 : iconResource;
            // The drawable is wrapped so DrawableCompat can tint it across API levels; tinting is
            // skipped when iconColor is 0, which leaves the resource's own colours.
            Drawable icon = DrawableCompat.wrap( ContextCompat.getDrawable( context, iconResource ) );
            if(iconColor != 0){
                DrawableCompat.setTint( icon, iconColor );
            }
            // The icon is drawn inside a circle filled with iconBackground and inset by the
            // dialog_icon_inner_padding dimension.
            ColoredCircleDrawable circle = new ColoredCircleDrawable( iconBackground, icon );
            int iconSize = context.getResources().getDimensionPixelOffset( R.dimen.dialog_icon_size );
            int innerPadding = context.getResources().getDimensionPixelOffset( R.dimen.dialog_icon_inner_padding );
            // setCompoundDrawables uses the drawable's current bounds, so the circle must be sized
            // here or it would not appear; it becomes a square of dialog_icon_size pixels.
            circle.setBounds( 0, 0, iconSize, iconSize );
            circle.setInnerPadding( innerPadding );
            TextView textView = (TextView) view;
            textView.setCompoundDrawables( circle, null, null, null );
            // Sets the gap between the circle and the title text.
            textView.setCompoundDrawablePadding( context.getResources().getDimensionPixelOffset( R.dimen.dialog_icon_padding ) );
            return view;
        }
    }
}
