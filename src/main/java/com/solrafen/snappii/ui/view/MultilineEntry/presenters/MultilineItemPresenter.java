/*
 * Turns one form value into a MultilineViewModel for its item view. The model holds one text per
 * chosen text control id, in the given order, and an image path taken from the chosen image
 * control. The constructor registers this presenter as the view's click listener.
 */
package com.solrafen.snappii.ui.view.MultilineEntry.presenters;

import android.view.View;

import com.solrafen.snappii.ui.view.MultilineEntry.itemviews.ItemView;
import com.solrafen.snappii.ui.view.MultilineEntry.viewmodels.MultilineViewModel;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SImageValue;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SVideoValue;

import java.util.ArrayList;
import java.util.List;

public class MultilineItemPresenter extends AbstractItemPresenter implements ItemView.OnClickListener {

    private final ItemView<MultilineViewModel> itemView;
    private final String imageControlId;
    private final List<String> textControlsIds;


    public MultilineItemPresenter(ItemView<MultilineViewModel> itemView, List<String> textControlsIds, String imageControlId) {
        this.itemView = itemView;
        this.textControlsIds = textControlsIds;
        this.imageControlId = imageControlId;
        this.itemView.setOnItemClickListener(this);
    }


    @Override
    public View getView() {
        return itemView.getView();
    }

    @Override
    public void bind(SFormValue value) {
        super.bind(value);
        String imageUrl = getImageUrl(value);

        List<String> textValues = getText(value);

        MultilineViewModel viewModel = new MultilineViewModel(textValues, imageUrl);
        itemView.setValue(viewModel);
    }

    private List<String> getText(SFormValue value) {
        List<String> result = new ArrayList<>();
        for (String text : textControlsIds) {
            SValue v = value.getValueByControlId(text);
            // A control with no value yields an empty string, so the list has one entry per id and
            // each text lands on its matching line.
            result.add(v == null ? "" : v.getTextValue());
        }
        return result;
    }

    /**
     * Returns null when no image control was chosen, which hides the icon. Returns an empty string
     * when that control has no value, has a value that is neither image nor video, or has no path.
     * Otherwise returns the image path or the video thumbnail.
     */
    public String getImageUrl(SFormValue value) {
        if (imageControlId == null) {
            return null;
        }

        SValue v = value.getValueByControlId(imageControlId);
        if (v == null) {
            return "";
        }

        String path = null;
        if (v instanceof SImageValue) {
            path = ((SImageValue) v).getPath();
        } else if (v instanceof SVideoValue) {
            path = ((SVideoValue) v).getThumbnail();
        }
        return path == null ? "" : path;
    }

}
