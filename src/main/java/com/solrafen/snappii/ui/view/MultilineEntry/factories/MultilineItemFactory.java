/*
 * Builds presenters for multiline list items from a form's controls. The constructor keeps only
 * FormInput controls and orders them with required inputs first, then by ascending order. From
 * that order it picks at most three text-like controls and the first image-like control.
 * createPresenter passes the line counts, colours, typeface and background to a new
 * MultilineItemView, and passes the chosen control ids to a MultilineItemPresenter. The selection
 * lists are filled once, and every presenter this factory creates gets the same list instances.
 */
package com.solrafen.snappii.ui.view.MultilineEntry.factories;

import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.view.ViewGroup;

import com.google.common.collect.FluentIterable;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.ChartControl;
import com.solrafen.snappii.config.controls.CodeInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.DatetimeInput;
import com.solrafen.snappii.config.controls.DrawingInput;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.config.controls.LocationInput;
import com.solrafen.snappii.config.controls.MultipleChoiceList;
import com.solrafen.snappii.config.controls.PhotoInput;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.config.controls.VideoInput;
import com.solrafen.snappii.ui.view.MultilineEntry.itemviews.MultilineItemView;
import com.solrafen.snappii.ui.view.MultilineEntry.presenters.ItemPresenter;
import com.solrafen.snappii.ui.view.MultilineEntry.presenters.MultilineItemPresenter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class MultilineItemFactory implements ItemFactory {

    /**
     * Stays null when no image-like control is found, and the presenter then reports no image URL
     * at all.
     */
    private String imageControlId = null;
    private List<String> textControlsIds = new ArrayList<>();
    private List<Integer> countLinesInText = new ArrayList<>();
    private final Typeface typeface;
    private StateListDrawable backgroundDrawable;
    private final int foregroundColor;
    private final int dimForegroundColor;

    public MultilineItemFactory(List<Control> controls, int colorRes, Typeface typeFaceRes, StateListDrawable backgroundDrawable, int dim) {
        this.foregroundColor = colorRes;
        this.dimForegroundColor = dim;
        this.typeface = typeFaceRes;
        this.backgroundDrawable = backgroundDrawable;

        addControls(FluentIterable.from(controls)
                .filter(FormInput.class)
                .toSortedList(new OrderComparator())
        );

    }

    /**
     * The two flags are refreshed after each input. Once three text ids are held, later text
     * inputs are skipped, and once an image id is held, later image inputs are skipped. The loop
     * stops as soon as both are full. Example: inputs Text, Date, Photo, Text, Video give texts
     * Text, Date, Text and image Photo, and Video is never visited.
     */
    private void addControls(List<FormInput> formInputs) {
        boolean isFullTextControls = false;
        boolean isFullImageControl = false;
        for (FormInput control : formInputs) {
            if (!isFullTextControls && isTextInput(control)) {
                int countLines = getCountLines(control);
                // Added at the same index as the id stored next, so countLinesInText and
                // textControlsIds stay parallel.
                countLinesInText.add(countLines); // to show count lines inside one field
                textControlsIds.add(control.getControlId());
            } else if (!isFullImageControl && isImageInput(control)) {
                imageControlId = control.getControlId();
            }
            isFullTextControls = 3 <= textControlsIds.size();
            isFullImageControl = imageControlId != null;
            if (isFullImageControl && isFullTextControls) {
                break;
            }
        }
    }

    private boolean isTextInput(FormInput formInput) {
        return formInput instanceof MultipleChoiceList
                || formInput instanceof DatetimeInput
                || formInput instanceof CalculatedField
                || formInput instanceof TextInput
                ;
    }

    /**
     * A scrollable TextInput gets two lines; any other text-like input gets one.
     */
    private int getCountLines(FormInput control) {
        return control instanceof TextInput
                ? ((TextInput) control).isScrollable() ? 2 : 1
                : 1;
    }

    private boolean isImageInput(FormInput formInput) {
        return formInput instanceof PhotoInput
                || formInput instanceof ChartControl
                || formInput instanceof CodeInput
                || formInput instanceof LocationInput
                || formInput instanceof DrawingInput
                || formInput instanceof VideoInput
                ;
    }

    @Override
    public ItemPresenter createPresenter(ViewGroup viewGroup) {
        MultilineItemView itemView = new MultilineItemView(viewGroup, countLinesInText, foregroundColor, typeface,
                backgroundDrawable, dimForegroundColor);
        return new MultilineItemPresenter(itemView, textControlsIds, imageControlId);
    }

    // Required inputs first, then by ascending order
    private static class OrderComparator implements Comparator<FormInput>

    {
        /**
         * Example: a required input with order 5 sorts before a non-required one with order 1, and
         * two required inputs with orders 2 and 7 give -1. Equal requirement and equal order
         * return 0.
         */
        @Override
        public int compare(FormInput formInputEntity, FormInput formInputEntity1) {
            int order = formInputEntity.getOrder();
            int order1 = formInputEntity1.getOrder();
            boolean required = formInputEntity.isRequired();
            boolean required1 = formInputEntity1.isRequired();
            if (required == required1) {
                if (order < order1) {
                    return -1;
                } else if (order == order1) {
                    return 0;
                }
                return 1;
            }
            return required ? -1 : 1;
        }
    }
}
