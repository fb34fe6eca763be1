/*
 * Loads one page of a PDF from a URL and lays form overlays on top of it. The load runs on an IO
 * thread: it uses a cached file or downloads it first, shows a centered progress bar while that
 * happens, and renders the page on the main thread. The bind method picks an overlay type that
 * matches each form SView, places it at the control's pdfFrame, and registers it through
 * addOverlay. It also stores the binder by controlId so getBinder can find it later. Call recycle
 * when the view is discarded, so that a pending load is cancelled before the pdf view is recycled.
 */
package com.solrafen.snappii.ui.view.pdf

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast

import com.snappii.library.pdf.PdfFormView
import com.snappii.library.pdf.PdfOverlayBinder
import com.snappii.library.pdf.overlay.BreakerPdfOverlay
import com.snappii.library.pdf.overlay.CheckboxPdfOverlay
import com.snappii.library.pdf.overlay.DropdownPdfOverlay
import com.snappii.library.pdf.overlay.ImagePdfOverlay
import com.snappii.library.pdf.overlay.RadioPdfOverlay
import com.snappii.library.pdf.overlay.StaticImagePdfOverlay
import com.snappii.library.pdf.overlay.TextButtonPdfOverlay
import com.snappii.library.pdf.overlay.TextInputPdfOverlay
import com.snappii.library.pdf.overlay.TextPdfOverlay
import com.snappii.library.pdf.setVisible
import com.snappii_corp.task_manager.R
import com.solrafen.snappii.config.controls.PdfControl
import com.solrafen.snappii.network.AsyncFileDownloader
import com.solrafen.snappii.network.HttpClientFactory
import com.solrafen.snappii.storage.InternalStorageProvider
import com.solrafen.snappii.ui.view.SBooleanInputView
import com.solrafen.snappii.ui.view.SImageView
import com.solrafen.snappii.ui.view.SMultiChoiceView
import com.solrafen.snappii.ui.view.SRadioInputView
import com.solrafen.snappii.ui.view.SSectionBreakerView
import com.solrafen.snappii.ui.view.SSimpleLabelView
import com.solrafen.snappii.ui.view.STextInputView
import com.solrafen.snappii.ui.view.SView
import com.solrafen.snappii.ui.view.pdf.binder.BreakerOverlayBinder
import com.solrafen.snappii.ui.view.pdf.binder.ClickableOverlayBinder
import com.solrafen.snappii.ui.view.pdf.binder.ImageFileOverlayBinder
import com.solrafen.snappii.ui.view.pdf.binder.ImageOverlayBinder
import com.solrafen.snappii.ui.view.pdf.binder.SBooleanInputViewPdfOverlayBinder
import com.solrafen.snappii.ui.view.pdf.binder.SRadioInputViewPdfOverlayBinder
import com.solrafen.snappii.ui.view.pdf.binder.TextLabelOverlayBinder
import com.solrafen.snappii.ui.view.pdf.binder.TextPdfOverlayBinder
import com.solrafen.snappii.ui.view.styled.ImageIconInputView
import com.solrafen.snappii.values.SFileValue
import com.solrafen.snappii.values.SValue

import java.io.FileInputStream

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class SnappiiPdfFormView(context: Context) : PdfFormView(context) {

    companion object

    /**
     * Created lazily by showProgress and reused after that, so it stays null until a load first
     * reaches the cache lookup.
     */
    private var progressView: View? = null
    /**
     * Kept so that recycle can cancel a load that is still in progress.
     */
    private var pdfLoadSubscription: Subscription? = null
    /**
     * Keyed by controlId, so binding the same controlId again replaces the stored binder.
     */
    private val binders: MutableMap<String, PdfOverlayBinder<out Any>> = mutableMapOf()

    fun loadPage(url: String, page: Int) {
        // If newCachedFile returns null, the stream completes empty: no progress bar appears and
        // no page is rendered.
        pdfLoadSubscription = Observable
            .just(url)
            .subscribeOn(Schedulers.io())
            .flatMap { s ->
                // Use the cached copy if present, otherwise download it first
                return@flatMap InternalStorageProvider
                    .getInstance().appStorage.downloads().newCachedFile(s, 2)?.let { file ->
                        Handler(Looper.getMainLooper()).post { showProgress() }
                        // The flatMap runs on the IO thread, which is why the progress bar was
                        // posted to the main looper just above rather than shown directly.
                        if (!file.exists()) {
                            // The downloaded result is read as a Pair in onNext, just like the
                            // cached branch, and its second element is the file.
                            AsyncFileDownloader.download(s, file, HttpClientFactory.createHttpClient())
                        } else {
                            Observable.just(Pair(s, file))
                        }
                    } ?: Observable.empty()
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // Makes the local file the receiver, so the delete() below removes this cached
                    // file.
                    with(it.second) {
                        try {
                            // Passes a stream to the stream overload of loadPage, not this URL
                            // one, so the call does not recurse.
                            loadPage(FileInputStream(this), page)
                        } catch (e: Exception) {
                            Log.e("SnappiiPdfFormView", e.message, e)
                            Toast.makeText(context, "Can't show PDF file", Toast.LENGTH_LONG).show()
                            try {
                                // Removes a cached file that could not be shown, so the next call
                                // downloads it again instead of reusing it.
                                delete()
                            } catch (e: Exception) {
                                Log.e("SnappiiPdfFormView", e.message, e)
                            }

                        }
                    }
                    // Runs after both success and a handled rendering failure, so the progress bar
                    // never stays up once a file was delivered.
                    hideProgress()
                },
                {
                    // Download or lookup errors land here; the progress bar is hidden, and the
                    // failure is logged but not shown to the user.
                    hideProgress()
                    Log.e("Pdf loading", it.message, it)
                }
            )
    }

    /**
     * Adds the ProgressBar only once, centered and sized from dimens; later calls just make it
     * visible again. It touches views, so it must run on the main thread.
     */
    fun showProgress() {
        if (progressView == null) {
            progressView = ProgressBar(context).apply {
                val sw = context.resources.getDimensionPixelSize(R.dimen.pdf_form_progress_width)
                val sh = context.resources.getDimensionPixelSize(R.dimen.pdf_form_progress_height)
                addView(this, FrameLayout.LayoutParams(sw, sh, Gravity.CENTER))
            }
        }
        progressView.setVisible(true)
    }

    fun hideProgress() {
        // Calls the library's setVisible extension on a possibly null view; this is the path taken
        // if hideProgress runs before showProgress ever did.
        progressView.setVisible(false)
    }

    /**
     * Unsubscribes only if the load is still active, then recycles the rendered page.
     */
    fun recycle() {
        pdfLoadSubscription?.apply {
            if (!isUnsubscribed) unsubscribe()
        }
        pdfView.recycle()
    }

    /**
     * Checks the concrete SView type in order and returns the first matching binder. For example,
     * an STextInputView gets a TextInputPdfOverlay that copies its inputType and gravity, and only
     * that branch calls afterCreate.
     */
    fun bind(sView: SView<SValue>, control: PdfControl): PdfOverlayBinder<out Any> {
        val binder: PdfOverlayBinder<out Any> = when (sView) {
            is STextInputView -> {
                TextInputPdfOverlay().run {
                    this.inputType = sView.inputType
                    this.gravity = sView.gravity
                    setFrame(control.pdfFrame)
                    TextPdfOverlayBinder(sView, this).apply { afterCreate() }.also { addOverlay(this, it) }
                }
            }
            is SBooleanInputView -> {
                CheckboxPdfOverlay().run {
                    setFrame(control.pdfFrame)
                    SBooleanInputViewPdfOverlayBinder(sView, this).also { addOverlay(this, it) }
                }
            }
            is SRadioInputView -> {
                RadioPdfOverlay().run {
                    setFrame(control.pdfFrame)
                    SRadioInputViewPdfOverlayBinder(sView, this).also { addOverlay(this, it) }
                }
            }
            is ImageIconInputView -> {
                ImagePdfOverlay().run {
                    setFrame(control.pdfFrame)
                    // Chooses the binder from the current value type: a file value gets image-file
                    // handling, and anything else gets a plain clickable overlay.
                    if (sView.value is SFileValue) {
                        ImageFileOverlayBinder(sView as SView<SFileValue>, this).also { addOverlay(this, it) }
                    } else {
                        ClickableOverlayBinder(sView, this).also { addOverlay(this, it) }
                    }
                }
            }
            is SImageView -> {
                StaticImagePdfOverlay().run {
                    setFrame(control.pdfFrame)
                    ImageOverlayBinder(sView, this).also { addOverlay(this, it) }
                }
            }
            is SMultiChoiceView -> {
                DropdownPdfOverlay().run {
                    setFrame(control.pdfFrame)
                    ClickableOverlayBinder(sView, this).also { addOverlay(this, it) }
                }
            }
            is SSectionBreakerView -> {
                BreakerPdfOverlay().run {
                    setFrame(control.pdfFrame)
                    BreakerOverlayBinder(sView, this).also { addOverlay(this, it) }
                }
            }
            is SSimpleLabelView -> {
                TextPdfOverlay().run {
                    setFrame(control.pdfFrame)
                    TextLabelOverlayBinder(sView, this).also { addOverlay(this, it) }
                }
            }
            else -> {
                // Any SView not matched above is shown as a clickable text button.
                TextButtonPdfOverlay().run {
                    setFrame(control.pdfFrame)
                    ClickableOverlayBinder(sView, this).also { addOverlay(this, it) }
                }
            }
        }
        // Stores the binder only after the overlay has been added.
        binders[control.controlId] = binder
        return binder
    }

    /**
     * Returns null for a controlId that was never bound.
     */
    fun getBinder(controlId: String): PdfOverlayBinder<out Any>? = binders[controlId]

}
