/*
 * Uploads the local media referenced by a form's values and rewrites each reference to the
 * uploaded location before submission. uploadFiles walks the value list, covering file values,
 * video thumbnails, document previews and photo-set items. It recurses into table-input rows, and
 * the base class uploadIfNeeded performs each upload. run reports success, or on any exception
 * logs it and sets a failed ActionResult.
 */
package com.solrafen.snappii.submit.tasks;

import com.solrafen.snappii.config.ContentType;
import com.solrafen.snappii.submit.actionResult.ActionResult;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.values.SAudioValue;
import com.solrafen.snappii.values.SDocumentValue;
import com.solrafen.snappii.values.SFileValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SImageValue;
import com.solrafen.snappii.values.SPhotoSetValue;
import com.solrafen.snappii.values.STableInputValue;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SVideoValue;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

class PrepareUploadFilesTask extends FormPrepareTask {

    public PrepareUploadFilesTask(SFormValue formValue, Integer appDbId, int userId) {
        super(formValue, appDbId, userId);
    }

    @Override
    public void run() {
        try {
            List<SValue> values = getFormValue().getValues();
            uploadFiles(values);
            // On success no ActionResult is set here; one is set only on failure.
            setSuccessfullyFinished(true);
        } catch (Exception e) {
            ActionResult result = new ActionResult();
            Timber.e(e);
            result.setSuccess(false);
            setSuccessfullyFinished(false);
            setActionResult(result);
        }
    }

    /**
     * Values are rewritten in place as they are processed. An IOException partway through leaves
     * earlier values pointing at uploaded locations and later ones unchanged.
     */
    private void uploadFiles(Collection<SValue> values) throws IOException {
        for (SValue value : values) {
            // Empty file values are skipped. The content type, chosen from the value's concrete
            // class, tells the upload what kind of file it is.
            if (value instanceof SFileValue && !value.isEmpty()) {
                SFileValue sValue = (SFileValue) value;
                String defValue = sValue.getPath();
                ContentType type = getContentTypeForValue(sValue);

                defValue = uploadIfNeeded(defValue, sValue.getControlId(), type);
                sValue.setPath(defValue);
            }
            // These checks are not exclusive, so a value that is both a file value and a video
            // value has both its file and its thumbnail uploaded in one pass.
            if (value instanceof SVideoValue) {
                SVideoValue videoValue = (SVideoValue) value;
                String thumb = videoValue.getThumbnail();
                if (StringUtils.isNotEmpty(thumb)) {
                    thumb = uploadIfNeeded(thumb, videoValue.getControlId(), ContentType.IMAGE);
                    videoValue.setThumbnail(thumb);
                }
            }
            if (value instanceof SDocumentValue) {
                SDocumentValue docValue = (SDocumentValue) value;
                String preview = docValue.getPreviewPath();
                if (StringUtils.isNotEmpty(preview)) {
                    preview = uploadIfNeeded(preview, docValue.getControlId(), ContentType.IMAGE);
                    docValue.setPreviewPath(preview);
                }
            }
            // Table rows are handled by recursion on each row's values, so files nested at any
            // depth are uploaded. A photo set is checked only when the value is not a table input.
            if (value instanceof STableInputValue) {
                for (SFormValue row : ((STableInputValue) value).getRows()) {
                    uploadFiles(row.getValues());
                }
            } else if (value instanceof SPhotoSetValue) {
                List<SPhotoSetValue.PhotoItem> data = ((SPhotoSetValue) value).getData();
                for (SPhotoSetValue.PhotoItem item : data) {
                    String defValue = item.getUrl();
                    if (StringUtils.isNotEmpty(defValue)) {
                        String uploadedOriginUrl = uploadIfNeeded(defValue, value.getControlId(), ContentType.PHOTO_SET);
                        item.setUrl(uploadedOriginUrl);
                        // A thumbnail URL is derived only when the item was a local file and the
                        // upload returned a URL. For example, "host/p/abc_orig.png" gives
                        // "host/p/abc_thumb.jpg", and a URL without "_orig" simply gets
                        // "_thumb.jpg" appended.
                        if (StringUtils.isNotEmpty(uploadedOriginUrl) && FileUtils.isLocalFile(defValue)) {
                            String thumbnailUrl = uploadedOriginUrl.split("_orig")[0] + "_thumb.jpg";
                            item.setThumbnail(thumbnailUrl);
                        }
                    }
                }
            }
        }
    }

    /**
     * The first matching class wins, so the order matters when a value matches more than one
     * check. Anything unmatched maps to UNKNOWN.
     */
    private ContentType getContentTypeForValue(SFileValue value) {
        ContentType type;
        if (value instanceof SImageValue) {
            type = ContentType.IMAGE;
        } else if (value instanceof SAudioValue) {
            type = ContentType.AUDIO;
        } else if (value instanceof SVideoValue) {
            type = ContentType.VIDEO;
        } else if (value instanceof SDocumentValue) {
            type = ContentType.PDF_REPORT;
        } else {
            type = ContentType.UNKNOWN;
        }
        return type;
    }
}
