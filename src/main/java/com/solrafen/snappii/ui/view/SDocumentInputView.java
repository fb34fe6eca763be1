/*
 * A form input view that accepts a document picked by the user and holds it as an SDocumentValue
 * with an optional preview image. createView copies settings from a DocumentUploadInput and then
 * calls init, which reads that input to choose a PDF or any-file Implementation, so the input must
 * be set first. When a picker result arrives for this control, the Uri is resolved to a local path
 * off the UI thread, and the chosen Implementation's setResultFile leads through setFile and
 * setValue to the listener callbacks. The PDF variant also checks the MIME type, deletes a saved
 * PDF-form record tied to this control, and renders page 0 as a JPEG thumbnail.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.widget.Toast;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.DocumentUploadInput;
import com.solrafen.snappii.database.orm.SaveFormValueHelper;
import com.solrafen.snappii.database.orm.SaveFormValueRecord;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.ui.view.styled.ImageIconInputView;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.utils.ResolveFileContentTask;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SDocumentValue;
import com.solrafen.snappii.values.SPdfFormValue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.SQLException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class SDocumentInputView extends ImageIconInputView<SDocumentValue> implements SCanBeChanged, SView<SDocumentValue>,
		WaitActivityResult {

	private DocumentUploadInput input;
	private SDocumentValue value;
	private Implementation IMPL;

	public static SDocumentInputView createView(Context ctx, DocumentUploadInput control) {
		SDocumentInputView view = new SDocumentInputView(ctx);
		view.setFrame(control.getFrame());
		view.setControlId(control.getControlId());
		view.setRequired(control.isRequired());
		view.setScaleType(control.getImageScaleType());
		view.input = control;
		view.init();
		return view;
	}

	public SDocumentInputView(Context context) {
		super(context);
	}

    @Override
    public boolean onActivityResult(SBundle sBundle) {
        // Results meant for other controls are ignored, so several document inputs on one screen
        // can share the activity's result routing.
        if (sBundle.getControlId().equals(getControlId())) {
            if (sBundle.getResultCode() == Activity.RESULT_OK) {

                if (sBundle.getData().getData() == null) {
                    Timber.e("onActivityResult returned Uri is null");
                    Toast.makeText(getContext(), Utils.getLocalString("error", "Unknown error"), Toast.LENGTH_SHORT).show();
                    return  false;
                }
              // ResolveFileContentTask turns the content Uri into a file path in the background;
              // onPostExecute then hands the file to the current Implementation on the UI thread.
              new ResolveFileContentTask(getContext()) {
                  @Override
                  protected void onPostExecute(String path) {
                      File file = new File(path);
                      IMPL.setResultFile(file);
                  }
              }.execute(sBundle.getData().getData());
            }
        }
        // Returns false on every path, including after it has handled a result.
        return false;
    }

    private void init() {
		// The Implementation is chosen once, here, from the document type in the control config;
		// later calls all go through this instance.
		IMPL = input.getDocumentType() == DocumentUploadInput.DocumentType.PDF ? new PdfImplementation(input) : new AnyDocumentImplementation(input);
		initIconResourceId(getEmptyDrawableRes());
		setOnClickListener(this);
	}

	@Override
	public SDocumentValue getValue() {
		return value;
	}

	@Override
	public void setValue(SDocumentValue value) {
		// Stores a copy bound to this control's id instead of the caller's object, so the argument
		// must be non-null.
		this.value = value.clone(getControlId());
		String previewPath = this.value.getPreviewPath();
		// Display follows three cases: a stored preview image is shown, a filled value without a
		// preview shows the type icon, and an empty value shows the attachment placeholder.
		if (StringUtils.isNotBlank(previewPath)) {
			showImage(previewPath);
		} else if (!this.value.isEmpty()) {
			hideImage();
			setIconResourceId(IMPL.getIconRes());
		} else {
			hideImage();
			setIconResourceId(getEmptyDrawableRes());
		}
		// Listeners are notified only after the stored value and the display both match the new
		// value.
		notifyViewListener(this.value);
	}

	@Override
	protected void onClickInternal(View v) {
		if (sButtonClickListener != null) {
			sButtonClickListener.onSButtonClick(this);
		}
	}

	public void clear() {
		IMPL.clear();
		// Resets the Implementation first (for PDFs this deletes the saved form record), then
		// shows a fresh empty value of the matching value type.
		setValue(IMPL.createEmptyValue());
	}

	private void setFile(File file) {

		String noAllowMessage;
		// Files over the limit leave the current value unchanged and only show a toast.
		if (checkMaxFileSize(file)) {
			SDocumentValue value = IMPL.createEmptyValue();
			value.setControlId(getControlId());
			value.setPath(file.getAbsolutePath());
			String thumbnailPath = IMPL.getThumbnailPath(file);
			if (thumbnailPath != null) value.setPreviewPath(thumbnailPath);
			value.setEmpty(false);
			setValue(value);
			noAllowMessage = Utils.getLocalString("successDocumentUpload", "Your file was successfully uploaded");
		} else {
			noAllowMessage = "The file is too large. Maximum 130 MB available";
		}

		Toast.makeText(getContext(), noAllowMessage, Toast.LENGTH_SHORT).show();
	}

	private boolean checkMaxFileSize(File file) {
		// The limit is 130 × 1024 × 1024 = 136,314,880 bytes, and a file of exactly that size is
		// accepted.
		return file.length() <= 130 * 1024 * 1024;
	}

	public Implementation getImpl() {
		return IMPL;
	}

	public abstract class Implementation {
		private final DocumentUploadInput control;

		public Implementation(DocumentUploadInput control) {
			this.control = control;
		}

		/**
		 * Base path for accepting a file; notifyUserInputListener runs after setFile whether or
		 * not the size check accepted the file.
		 */
		public void setResultFile(File file) {
			SDocumentInputView.this.setFile(file);
			notifyUserInputListener();
		}

		public void clear() {
		}

		@NonNull
		public abstract String getFileMask();

		@DrawableRes
		public abstract int getIconRes();

		@NonNull
		public abstract SDocumentValue createEmptyValue();

		public abstract String getMimeType();

		public abstract String getThumbnailPath(File file);
	}

	public class AnyDocumentImplementation extends Implementation {

		public AnyDocumentImplementation(DocumentUploadInput control) {
			super(control);
		}

		@NonNull
		@Override
		public SDocumentValue createEmptyValue() {
			return SDocumentValue.createEmpty();
		}

		@Override
		public String getFileMask() {
			return "*.*";
		}

		@Override
		public int getIconRes() {
			return R.drawable.ic_document_file;
		}

		@Override
		public String getMimeType() {
			return "*/*";
		}

		@Override
		public String getThumbnailPath(File file) {
			return null;
		}
	}

	public class PdfImplementation extends Implementation {

		public PdfImplementation(DocumentUploadInput control) {
			super(control);
		}

		@Override
		public void setResultFile(File file) {
			String mimeType = FileUtils.getMimeType(getContext(), file);
            // The picked file's MIME type must equal "application/pdf" from getMimeType; any other
            // type shows a toast, and the file is not stored.
            if (input.getDocumentType() == DocumentUploadInput.DocumentType.PDF && !getMimeType().equals(mimeType)) {
                Toast.makeText(getContext(), Utils.getLocalString("errorDocumentFormat", "Wrong document format"), Toast.LENGTH_LONG).show();
            } else {
				// The saved form record for the old PDF is deleted before the new file is applied.
				resetSavedPdfFormValue(getPdfEditorControlId());
				super.setResultFile(file);
            }
		}

		@Override
		public void clear() {
			resetSavedPdfFormValue(getPdfEditorControlId());
		}

		@NonNull
		@Override
		public SDocumentValue createEmptyValue() {
			return SPdfFormValue.createEmpty();
		}

		public String getPdfEditorWrapperId() {
			// Both ids are built by suffixing this control's id, so control "doc1" gives
			// "doc1pdfFormEditor" and "doc1pdfFormEditor-container".
			return getControlId() + "pdfFormEditor-container";
		}

		public String getPdfEditorControlId() {
			return getControlId() + "pdfFormEditor";
		}

		private void resetSavedPdfFormValue(String value) {
            // Returns early when the config has no control with this id, so no database work
            // happens for forms without a PDF editor.
            if (SnappiiApplication.getConfig().getControlById(value) == null) return;
			SaveFormValueHelper helper = SaveFormValueHelper.getHelper(getContext());
			try {
				// Deletes the saved record for that control id if one exists; an SQLException is
				// swallowed, and the helper is closed in every case.
				SaveFormValueRecord record = helper.selectOne(value, "");
				if (record != null) {
					helper.delete(record);
				}
			} catch (SQLException ignore) {
			} finally {
				helper.close();
			}
		}

		@Override
		public String getThumbnailPath(File file) {
			// PdfRenderer exists only from API 21, so older devices get null and the value then
			// shows the PDF icon instead of a preview.
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? getThumbnailPdfPath(file) : null;
		}

		@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
		private String getThumbnailPdfPath(File file) {
			String path = null;
			Bitmap bitmap = rendererPage(0, file);
			if (bitmap != null) {
				try {
					// Appending the current millisecond count gives each upload its own thumbnail
					// file, so picking "report.pdf" twice yields two differently named
					// "report….jpg" files.
					String basename = FilenameUtils.getBaseName(file.getPath()) + Long.toString(System.currentTimeMillis());
					File f = InternalStorageProvider.getInstance().getAppStorage().thumbnails().newFile(basename + ".jpg");
					Utils.saveBitmapToFile(f, bitmap);
					if (f != null && f.exists()) {
						path = f.getAbsolutePath();
					}
				} catch (IOException e) {
					Timber.e(e);
				} finally {
					// Only the saved file's path is kept, so the bitmap is recycled here even when
					// writing it failed.
					if (!bitmap.isRecycled()) {
						bitmap.recycle();
					}
				}
			}
			return path;
		}

		@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
		private Bitmap rendererPage(int index, File file) {
			ParcelFileDescriptor parcelFileDescriptor = null;
			PdfRenderer pdfRenderer = null;
			PdfRenderer.Page page = null;
			Bitmap bitmap = null;
			try {
				parcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
				pdfRenderer = new PdfRenderer(parcelFileDescriptor);
				// A document with fewer pages than index + 1, such as an empty one when index is
				// 0, yields null; the finally block still closes what was opened.
				if (pdfRenderer.getPageCount() <= index) return null;
				try {
					page = pdfRenderer.openPage(index);
				} catch (IllegalStateException e) {
					Timber.e(e);

					// a page is still open; reuse the renderer's current page
					Field field = PdfRenderer.class.getDeclaredField("mCurrentPage");
					field.setAccessible(true);
					page = (PdfRenderer.Page) field.get(pdfRenderer);
				}
				// The bitmap is sized to the page's width and height as reported by PdfRenderer,
				// so large pages produce large bitmaps.
				bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
				page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
			} catch (Exception e) {
				Timber.e(e);
			} finally {
				try {
					// Closes the page, then the descriptor, then the renderer; errors while
					// closing are logged and do not change the returned bitmap.
					if (page != null) page.close();
					if (parcelFileDescriptor != null) parcelFileDescriptor.close();
					if (pdfRenderer != null) {
						// descriptor is already closed, so release the renderer's native resources directly
						Method method = PdfRenderer.class.getDeclaredMethod("doClose");
						method.setAccessible(true);
						method.invoke(pdfRenderer);
					}
				} catch (Exception e) {
					Timber.e(e);
				}
			}
			return bitmap;
		}

		@NonNull
		@Override
		public String getFileMask() {
			return "*.pdf";
		}

		@Override
		public int getIconRes() {
			return R.drawable.ic_document_pdf;
		}

		@Override
		public String getMimeType() {
			return "application/pdf";
		}
	}

	public int getEmptyDrawableRes() {
		// Placeholder shown while the value is empty, both at init and after clear.
		return R.drawable.ic_input_attachment;
	}
}
