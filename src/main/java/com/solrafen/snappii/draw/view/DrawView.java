/*
 * A drawing editor as a FrameLayout: a SignView canvas inside a scrolling parent, with a tool bar,
 * a shared size slider, a color picker and undo/redo buttons. Touches on this view are mapped by
 * SignViewPositionMapper into canvas coordinates and passed to the SignView for drawing. A second
 * finger turns the gesture into pinch-zoom or panning of the canvas, or into scaling of the
 * selected object. The text tool places a TextEditView over the canvas, and finishTextEditing
 * commits its text back through the mapper. State shared across handlers includes selectedElement,
 * textEditView/textTool, the zoom scale and the pan offset.
 */
package com.solrafen.snappii.draw.view;

import afzkl.development.colorpickerview.dialog.ColorPickerDialog;

import android.animation.Animator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.MotionEventCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.solrafen.draw.R;
import com.solrafen.snappii.draw.ViewUtils;
import com.solrafen.snappii.draw.tools.TextTool;
import com.solrafen.snappii.draw.tools.interfaces.DrawTool;
import com.solrafen.snappii.draw.tools.interfaces.HasColor;
import com.solrafen.snappii.draw.tools.interfaces.SelectableTool;
import com.solrafen.snappii.draw.tools.interfaces.StrokeWidth;

import java.util.ArrayList;

public class DrawView extends FrameLayout implements View.OnClickListener {


    private static final String TAG = DrawView.class.getName();
    /**
     * Canvas that receives every drawing, selection and history call; its parent is used as the
     * scroll container.
     */
    private SignView signView;

    private String imageUrl;
    /**
     * Source size copied from Options; -1 in either one leaves the canvas layout params untouched
     * in init.
     */
    private int srcWidth = -1, srcHeight = -1;


    /**
     * Text tool whose editor is currently open; set in beforeStartDraw, used and cleared in
     * finishTextEditing.
     */
    private TextTool textTool;
    private SeekBar sizeBar;
    private TextView brushSizeText;
    /**
     * Current brush width in px and font size in pt; both start at 10 and the slider limits later
     * values to 0–100.
     */
    private int strokeWidth = 10;
    private TextView fontSizeText;
    private int fontSize = 10;
    /**
     * Current color for strokes and text; also applied to an open text editor and painted into the
     * color button.
     */
    private int brushColor = Color.BLACK;

    private final ViewGroup drawTools;
    private View blankLayout;
    /**
     * Tool entries in tool-bar order, built by initTools; toolId indexes the drawTools string
     * array for accessibility labels.
     */
    private ArrayList<ToolDescription> tools;
    private View scrollView;
    private final Options options;
    private final ImageView activeToolButton;
    private ToolDescription defaultTool;
    private ImageView undoButton;
    private ImageView redoButton;
    private ImageView colorButton;
    private final View textSizeButton;
    private final View brushSizeButton;
    private final View signViewWrapper;

    /**
     * The order of the three init calls matters: initToolsBar iterates the list that initTools
     * builds, and init selects defaultTool, which initTools sets.
     */
    public DrawView(Context context, Options options) {
        super(context);
        this.options = options;
        srcWidth = options.width;
        srcHeight = options.height;
        LayoutInflater.from(context).inflate(R.layout.draw_layout, this, true);
        signViewWrapper = findViewById(R.id.sign_view_wrapper);
        signView = (SignView) findViewById(R.id.sign_view);
        // The canvas's direct parent is taken as the scroll view whose scroll offsets the mapper
        // subtracts.
        scrollView = (View) signView.getParent();
        sizeBar = (SeekBar) findViewById(R.id.size_bar);

        brushSizeText = (TextView) findViewById(R.id.size_text);
        fontSizeText = (TextView) findViewById(R.id.text_size_text);

        textSizeButton = findViewById(R.id.text_size_button);
        brushSizeButton = findViewById(R.id.brush_size_button);

        fontSizeText = (TextView) findViewById(R.id.text_size_text);
        colorButton = (ImageView) findViewById(R.id.color_button);
        activeToolButton = (ImageView) findViewById(R.id.active_tool_button);
        undoButton = (ImageView) findViewById(R.id.undo_button);
        redoButton = (ImageView) findViewById(R.id.redo_button);
        drawTools = (ViewGroup) findViewById(R.id.draw_tools);
        initTools();
        initToolsBar();
        init();
    }

    /**
     * Returns defaultValue unchanged and ignores the key, so the color dialog always shows the
     * literal defaults passed in.
     */
    private static class Utils {
        public static String getLocalString(String key, String defaultValue) {
            return defaultValue;
        }
    }

    /**
     * Exposed for SignViewPositionMapper, which reads this view's scroll position and
     * width/height.
     */
    public View getScrollView() {
        return scrollView;
    }

    public SignView getSignView() {
        return signView;
    }

    /**
     * Adds one icon-sized button per tool, each with equal margins on all sides. The drawTools
     * string array must have an entry at every toolId, up to 8, or the content-description lookup
     * goes out of bounds.
     */
    private void initToolsBar() {
        ViewGroup toolsContainer = (ViewGroup) drawTools.findViewById(R.id.draw_tools_container);
        String[] toolNames = getResources().getStringArray(R.array.drawTools);
        for (final ToolDescription toolDescription : tools) {
            ImageView toolIcon = (ImageView) View.inflate(getContext(), R.layout.draw_tool_button, null);
            setToolIcon(toolIcon, toolDescription.toolIcon);
            toolIcon.setContentDescription(toolNames[toolDescription.toolId]);
            toolIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTool(toolDescription);
                }
            });
            int iconSize = getResources().getDimensionPixelSize(R.dimen.icon_size);
            int iconMargin = getResources().getDimensionPixelSize(R.dimen.icon_margin);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(iconSize, iconSize);
            layoutParams.setMargins(iconMargin, iconMargin, iconMargin, iconMargin);
            toolsContainer.addView(toolIcon, layoutParams);
        }

    }

    /**
     * Hides the tool bar, shows the chosen icon on the active-tool button, and swaps the size
     * control between font size and brush width. Any object selection is dropped, an open text
     * editor is committed, and the selection overlay is hidden.
     */
    private void selectTool(ToolDescription toolDescription) {
        showToolBar(false);
        DrawView.this.setToolIcon(activeToolButton, toolDescription.toolIcon);
        DrawView.this.signView.setTool(toolDescription.toolId);
        // tool id 7 is the text tool
        switchSizeToolTextOrStroke(toolDescription.toolId == 7);
        selectedElement = null;
        finishTextEditing();
        hideEditOverlay();
    }

    /**
     * Shows exactly one of the two size buttons: text size when true, brush size otherwise.
     */
    private void switchSizeToolTextOrStroke(boolean text) {
        animateViewVisibility(textSizeButton, text);
        animateViewVisibility(brushSizeButton, !text);
    }

    /**
     * From API 21 the two-argument getDrawable is used with a null theme; older releases use the
     * deprecated single-argument form.
     */
    @SuppressWarnings("deprecation")
    private void setToolIcon(ImageView toolIcon, int toolIconBlack) {
        Resources resources = DrawView.this.getResources();
        if (Build.VERSION.SDK_INT >= 21) {
            toolIcon.setImageDrawable(resources.getDrawable(toolIconBlack, null));
        } else {
            toolIcon.setImageDrawable(resources.getDrawable(toolIconBlack));
        }
    }

    /**
     * The entry with id 8 is first and serves as the fallback default. When options.tool is not -1
     * and matches an id, that entry becomes the default; an id with no match also falls back to
     * the first entry. A new Options has tool 0, which selects id 0 unless the caller sets -1.
     */
    private void initTools() {
        tools = new ArrayList<>();
        tools.add(new ToolDescription(8, R.drawable.ic_pan_tool_black_24dp));
        tools.add(new ToolDescription(0, R.drawable.ic_gesture));
        tools.add(new ToolDescription(1, R.drawable.ic_line));
        tools.add(new ToolDescription(4, R.drawable.ic_arrow));
        tools.add(new ToolDescription(5, R.drawable.ic_arrow2));
        tools.add(new ToolDescription(6, R.drawable.ic_elipse));
        tools.add(new ToolDescription(2, R.drawable.ic_rect));
        tools.add(new ToolDescription(7, R.drawable.ic_text));
        if (options.tool != -1) {
            for (ToolDescription tool : tools) {
                if (tool.toolId == options.tool) {
                    defaultTool = tool;
                    return;
                }
            }
            defaultTool = tools.get(0);
            return;
        }
        defaultTool = tools.get(0);
    }

    /**
     * The mapper is created first, because later steps and the touch handlers depend on it.
     * selectTool(defaultTool) goes through hideEditOverlay, which creates the selection view and
     * the delete button. The SignView listener connects history changes to the undo/redo buttons,
     * opens text editing, and syncs the controls with selected objects.
     */
    private void init() {
        signViewPositionMapper = new SignViewPositionMapper();
        signViewPositionMapper.setDrawView(this);
        updateFontSizeLabel(fontSize);
        updateBrushSizeLabel(strokeWidth);
        selectTool(defaultTool);
        // Both history buttons start disabled; historyChanged re-enables them as the canvas
        // reports history.
        setUndoEnabled(false);
        setRedoEnabled(false);
        signView.setBorderColor(options.foregroundColor);
        signView.setListener(new SignView.Listener() {
            @Override
            public void historyChanged(boolean undoEnabled, boolean redoEnabled) {
                setUndoEnabled(undoEnabled);
                setRedoEnabled(redoEnabled);
            }

            @Override
            public boolean beforeStartDraw(DrawTool tool, Point location) {
                showToolBar(false);
                showSizeBar(false);
                if (tool instanceof TextTool) {
                    textTool = (TextTool) tool;
                    if (textEditView != null) {
                        finishTextEditing();
                    } else {
                        // textTool is assigned before the editor is created, so finishTextEditing
                        // can rely on textTool being non-null whenever textEditView is.
                        textEditView = new TextEditView(getContext());
                        textEditView.setListener(new TextEditView.Listener() {
                            @Override
                            public void onFinishEdit(TextEditView currentEditView) {
                                finishTextEditing();
                            }
                        });
                        textEditView.setTextSize(textTool.getTextSize());
                        textEditView.setTextColor(textTool.getColor());
                        addView(textEditView, getTextEditViewPosition(), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                        Point ivLoc = signViewPositionMapper.fromSignView(location);
                        textEditView.setX(ivLoc.x);
                        textEditView.setY(ivLoc.y);
                        // Requires this view's context to be an Activity; any other context fails
                        // this cast.
                        ViewUtils.showKeyboard((Activity) getContext(), textEditView.focusThis());
                    }
                    return true;
                }
                return false;
            }

            @Override
            public void onObjectMoved(SelectableTool selectableTool) {
                updateEditOverlay(selectableTool);
            }

            @Override
            public void onObjectSelect(SelectableTool selectableTool) {
                selectedElement = selectableTool;
                if (selectableTool instanceof TextTool) {
                    setFontSize(((TextTool) selectableTool).getTextSize());
                    switchSizeToolTextOrStroke(true);
                }
                if (selectableTool instanceof StrokeWidth) {
                    setStrokeWidth((int) ((StrokeWidth) selectableTool).getStrokeWidth());
                    switchSizeToolTextOrStroke(false);
                }
                if (selectableTool instanceof HasColor) {
                    setBrushColor(((HasColor) selectableTool).getColor());
                }
                updateEditOverlay(selectableTool);
            }
        });
        // The backdrop around the page takes the caller's background color, while the canvas view
        // itself is filled white.
        blankLayout = findViewById(R.id.blank_layout);
        blankLayout.setBackgroundColor(options.backgroundColor);
        signView.setBackgroundColor(Color.WHITE);
        signView.setPageColor(options.pageColor);
        activeToolButton.setOnClickListener(this);
        colorButton.setOnClickListener(this);
        undoButton.setOnClickListener(this);
        redoButton.setOnClickListener(this);
        textSizeButton.setOnClickListener(this);
        brushSizeButton.setOnClickListener(this);

        // The source size reaches the canvas's ProportionalScaleLayout params only when both
        // dimensions are set; a new Options has 0 for both, not -1.
        if (srcWidth != -1 && srcHeight != -1) {
            ProportionalScaleLayout.LayoutParams layoutParams = (ProportionalScaleLayout.LayoutParams) signView.getLayoutParams();
            layoutParams.srcWidth = srcWidth;
            layoutParams.srcHeight = srcHeight;
            signView.setLayoutParams(layoutParams);
        }
        // imageUrl is still null during construction, so loadImage does nothing here; images
        // arrive through setImageUrl.
        signView.setBitmap(null);
        loadImage(imageUrl);
        // Pushes the starting width, font size and color to the canvas and labels; setBrushColor
        // also paints the color button.
        setStrokeWidth(strokeWidth);
        setFontSize(fontSize);
        setBrushColor(brushColor);
    }


    /**
     * Returns the index just after the canvas wrapper, so the text editor draws above the canvas
     * but below children added later. If the wrapper is at index 0 the result is 1; if it is not
     * found, the editor is appended at the end.
     */
    private int getTextEditViewPosition() {
        int index = getChildCount();
        for (int i = 0; i <= getChildCount() - 1; ++i) {
            View childAt = getChildAt(i);
            if (childAt == signViewWrapper) {
                index = i + 1; break;
            }
        }
        return index;
    }

    /**
     * Reads the editor's on-screen position plus its dX/dY offsets, removes it and hides the
     * keyboard. It then gives the text, the current font size and brush color to textTool, and
     * adds it to the canvas at the point mapped back into canvas coordinates. Clearing both
     * textEditView and textTool lets the next text-tool tap open a fresh editor. Does nothing when
     * no editor is open.
     */
    private void finishTextEditing() {
        if (textEditView != null) {
            int x = (int) (textEditView.getX() + textEditView.dX());
            int y = (int) (textEditView.getY() + textEditView.dY());
            String text = textEditView.getText();
            removeView(textEditView);
            ViewUtils.hideKeyboard(textEditView);
            textEditView = null;
            textTool.setText(text);
            textTool.setTextSize(fontSize);
            textTool.setColor(brushColor);
            Point point = signViewPositionMapper.toSignView(new Point(x, y));
            signView.addText(point, textTool);
            textTool = null;
        }
    }


    /**
     * Converts between canvas-local coordinates and the coordinates used to position children of
     * DrawView. fromSignView applies the canvas's transform matrix, then subtracts the scroll
     * offset and half the size difference between canvas and scroll view. toSignView undoes the
     * same steps in reverse order.
     */
    public static class SignViewPositionMapper {
        private DrawView drawView;

        public void setDrawView(DrawView drawView) {
            this.drawView = drawView;
        }

        private double scale = 1;

        public void setScale(double scale) {
            this.scale = scale;
        }

        public Point fromSignView(Point point) {
            Matrix matrix = getUnmapMatrix();
            float[] points = new float[]{point.x, point.y};
            matrix.mapPoints(points);
            return new Point((int) points[0], (int) points[1]);
        }

        private Matrix getUnmapMatrix() {
            SignView signView = drawView.getSignView();
            Matrix matrix = new Matrix(signView.getMatrix());
            View scrollView = drawView.getScrollView();
            matrix.postTranslate(-scrollView.getScrollX(), -scrollView.getScrollY());
            // Centering correction, for example: canvas 1200 px wide in a 1000 px scroll view with
            // no scale or scroll gives a shift of -100, so canvas x 300 maps to 200. The division
            // is integer division, so the result is truncated before floor is applied.
            matrix.postTranslate(-(int) Math.floor((signView.getWidth() - scrollView.getWidth()) / 2), -(int) Math.floor((signView.getHeight() - scrollView.getHeight()) / 2));
            return matrix;
        }


        /**
         * Maps a canvas rectangle with the same matrix; mapRect yields the bounding box, so the
         * result stays axis-aligned even when the transform scales it.
         */
        public Rect fromSignView(RectF signRect) {
            RectF rectF = new RectF();
            Matrix matrix = getUnmapMatrix();
            matrix.mapRect(rectF, signRect);
            return new Rect((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom);
        }

        public Point toSignView(Point point) {
            Matrix matrix = getMapMatrix();
            float[] points = new float[]{point.x, point.y};
            matrix.mapPoints(points);
            return new Point((int) points[0], (int) points[1]);
        }

        /**
         * Exact inverse of getUnmapMatrix. The preTranslate calls make the centering and scroll
         * offsets apply to the input point before the inverted canvas matrix; with no scale, point
         * 200 maps back to 300 in the example above.
         */
        private Matrix getMapMatrix() {
            Matrix matrix = new Matrix();
            SignView signView = drawView.getSignView();
            signView.getMatrix().invert(matrix);
            View scrollView = drawView.getScrollView();
            matrix.preTranslate(scrollView.getScrollX(), scrollView.getScrollY());
            matrix.preTranslate((int) Math.floor((signView.getWidth() - scrollView.getWidth()) / 2), (int) Math.floor((signView.getHeight() - scrollView.getHeight()) / 2));
            return matrix;
        }
    }

    /**
     * Rectangle drawn around the selected object; created lazily together with the delete button.
     */
    private View selectionView;

    private void hideEditOverlay() {
        updateEditOverlay(null);
    }

    /**
     * On first call, creates the selection view and delete button and appends them as the topmost
     * children. They are shown only for an object that is selected and not hidden, otherwise set
     * to GONE; null input therefore hides the overlay.
     */
    private void updateEditOverlay(SelectableTool selectableTool) {

        if (selectionView == null) {
            selectionView = new View(getContext());
            selectionView.setBackgroundDrawable(getResources().getDrawable(R.drawable.selection));
            addView(selectionView);
        }

        if (deleteButton == null) {
            deleteButton = new View(getContext());
            deleteButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_delete));
            deleteButton.setContentDescription(getResources().getString(R.string.deleteButton));
            int size = getResources().getDimensionPixelSize(R.dimen.delete_button_size);
            addView(deleteButton, new LayoutParams(size, size));
            deleteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The delete button acts only while an object is selected, then clears the
                    // selection and hides the overlay.
                    if (selectedElement != null) {
                        signView.deleteTool(selectedElement);
                        selectedElement = null;
                        hideEditOverlay();
                    }
                }
            });
        }


        if (selectableTool != null && selectableTool.isSelected() && !selectableTool.isHidden()) {
            deleteButton.setVisibility(VISIBLE);
            selectionView.setVisibility(VISIBLE);
            // The selection rectangle is mapped from canvas to view coordinates, so it follows
            // zoom and pan.
            Rect locRect = signViewPositionMapper.fromSignView(selectableTool.getSelectionRect());
            // Centers the delete button on the rectangle's top-right corner: right 400 with a 48
            // px button gives x 376.
            deleteButton.setX(locRect.right - deleteButton.getWidth() / 2);
            deleteButton.setY(locRect.top - deleteButton.getHeight() / 2);

            ViewGroup.LayoutParams layoutParams = selectionView.getLayoutParams();
            layoutParams.height = locRect.height();
            layoutParams.width = Math.abs(locRect.left - locRect.right);
            layout(locRect.left, locRect.top, locRect.right, locRect.bottom);
            selectionView.setLayoutParams(layoutParams);
            selectionView.setX(locRect.left);
            selectionView.setY(locRect.top);
        } else {
            deleteButton.setVisibility(GONE);
            selectionView.setVisibility(GONE);
        }

    }


    /**
     * Disabled buttons are also dimmed to half opacity.
     */
    private void setRedoEnabled(boolean enabled) {
        redoButton.setEnabled(enabled);
        redoButton.setAlpha(enabled ? 1F : 0.5F);
    }

    private void setUndoEnabled(boolean enabled) {
        undoButton.setEnabled(enabled);
        undoButton.setAlpha(enabled ? 1F : 0.5F);
    }

    /**
     * Current canvas zoom factor, 1 when unzoomed, clamped to 1–10 by onProgressZoom.
     */
    private double scale = 1;

    private void updateFontSizeLabel(int value) {
        fontSizeText.setText(value + " pt");
    }


    /**
     * Empty or null URLs are ignored. The load is posted to the canvas's message queue, so it
     * starts on the UI thread after the current work finishes.
     */
    private void loadImage(String url) {
        if (!TextUtils.isEmpty(url)) {
            ImageLoading imageLoading = new ImageLoading(getContext(), url, signView);
            signView.post(imageLoading);
        }
    }



    /**
     * Glide request posted as a Runnable. The SimpleTarget hands the decoded bitmap to the canvas,
     * and the listener callbacks dismiss the progress dialog and report failures.
     */
    private static class ImageLoading implements RequestListener<Bitmap>, Runnable {
        private ProgressDialog progressDialog;
        private final SignView signView;
        private final Context context;
        private String imageSourceUrl;


        public ImageLoading(Context context, String imageSourceUrl, SignView signView) {
            this.signView = signView;
            this.context = context;
            this.imageSourceUrl = imageSourceUrl;
        }


        @Override
        public void run() {
            if (!TextUtils.isEmpty(imageSourceUrl)) {
                progressDialog = new ProgressDialog(context);
                Glide.with(context).asBitmap().load(imageSourceUrl).listener(this).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        signView.setBitmap(resource);
                    }
                });
            }
        }

        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            Toast.makeText(context, "Image loading error", Toast.LENGTH_LONG).show();
            Log.e(TAG, e != null ? e.getMessage() : "Unknown error while loading image");
            return false;
        }

        @Override
        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            return false;
        }
    }


    /**
     * Pointer ids of the first and second finger; the ids are looked up again on each move because
     * pointer indices can change between events.
     */
    private int firstPointerId;
    private int secondPointerId;
    /**
     * Accumulated pan distance in px; the scroll view is scrolled to its negation.
     */
    private Point viewOffset = new Point(0, 0);


    /**
     * Finger positions from the previous move of a two-finger gesture; null until the first move
     * after a second finger lands.
     */
    private Point firstPoint, secondPoint;


    /**
     * The first finger starts drawing at its mapped canvas point. Moves feed either the zoom logic
     * or the canvas's draw progress, depending on zoomingEnabled. A second finger switches to zoom
     * mode and resets the previous points, so the next move only seeds them; with nothing selected
     * it also calls clearTool. Returning true keeps this view receiving the whole gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int index = MotionEventCompat.getActionIndex(event);
        int pointerId = event.getPointerId(index);
        int action = MotionEventCompat.getActionMasked(event);
        int x = (int) event.getX(index);
        int y = (int) event.getY(index);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                zoomingEnabled = false;
                firstPointerId = pointerId;
                Point point = new Point(x, y);
                Point svPoint = signViewPositionMapper.toSignView(point);
                signView.drawStart(svPoint);
                break;
            case MotionEvent.ACTION_UP:
                signView.drawStop();
                break;
            case MotionEvent.ACTION_MOVE:
                if (zoomingEnabled) {
                    onProgressZoom(event);
                } else {
                    signView.onDrawProgress(event, signViewPositionMapper);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                secondPointerId = pointerId;
                firstPoint = null;
                secondPoint = null;
                onStartZoom();
                if (selectedElement == null) {
                    signView.clearTool();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onStopZoom();
                break;
        }
        return true;
    }

    /**
     * Canvas-space pivot for the current pinch; chosen once per pinch and reset whenever a pan
     * step runs.
     */
    private Point scalePivotPoint;

    /**
     * Compares how much the finger spacing changed with how far the midpoint moved. Example:
     * fingers from (0,0)/(100,0) to (0,0)/(150,0) change spacing by 50 while the midpoint moves
     * 25, so this is a pinch with delta 1.5. If the spacing stayed the same while both fingers
     * moved, it would be a pan.
     */
    private void onProgressZoom(MotionEvent event) {

        int firstPointer = event.findPointerIndex(firstPointerId);
        int secondPointer = event.findPointerIndex(secondPointerId);


        // Does nothing when either tracked pointer is missing from this event.
        if (secondPointer != -1 && firstPointer != -1) {
            int x = (int) event.getX(firstPointer);
            int y = (int) event.getY(firstPointer);
            Point firstNewPoint = new Point(x, y);
            x = (int) event.getX(secondPointer);
            y = (int) event.getY(secondPointer);
            Point secondNewPoint = new Point(x, y);
            if (firstPoint == null || secondPoint == null) {
                firstPoint = firstNewPoint;
                secondPoint = secondNewPoint;
                return;
            }
            Point firstMiddlePoint = getMiddle(firstPoint, secondPoint);
            Point secondMiddlePoint = getMiddle(firstNewPoint, secondNewPoint);

            double oldDistance = distance(firstPoint, secondPoint);
            double newDistance = distance(firstNewPoint, secondNewPoint);

            firstPoint = firstNewPoint;
            secondPoint = secondNewPoint;

            double scale = Math.abs(newDistance - oldDistance);
            double dist = distance(firstMiddlePoint, secondMiddlePoint);

            Rect svRect = new Rect(0, 0, signView.getWidth(), signView.getHeight());

            // pinch when the finger distance changes more than the midpoint moves, otherwise pan
            if (scale > dist) {
                double delta = newDistance / oldDistance;
                if (selectedElement == null) {
                    // Zoom is clamped to 1–10. Steps of 0.02 or less are skipped, and the previous
                    // points are already updated, so those small steps are not carried over to the
                    // next move.
                    double newScale = Math.max(1, Math.min(10, this.scale * delta));
                    if (Math.abs(newScale - this.scale) > 0.02) {
                        signViewPositionMapper.setScale(newScale);
                        this.scale = newScale;
                        // The pivot is the new midpoint mapped into the canvas. If it falls
                        // outside the canvas bounds it is dropped, and the view's scale is left
                        // unchanged for that step, although this.scale and the mapper still take
                        // the new value.
                        if (scalePivotPoint == null) {
                            scalePivotPoint = new Point(secondMiddlePoint);
                            scalePivotPoint = signViewPositionMapper.toSignView(scalePivotPoint);
                            if (!(svRect.contains(scalePivotPoint.x, scalePivotPoint.y))) {
                                scalePivotPoint = null;
                            }
                        }
                        if (scalePivotPoint != null) {
                            signView.setPivotX(scalePivotPoint.x);
                            signView.setPivotY(scalePivotPoint.y);
                            signView.setScaleX((float) this.scale);
                            signView.setScaleY((float) this.scale);
                        }
                    }
                } else {
                    // With an object selected, the pinch scales that object by the frame-to-frame
                    // ratio instead of zooming the canvas, and the overlay follows.
                    signView.elementScaleProgress((float) delta);
                    updateEditOverlay(selectedElement);
                }
            } else {
                if (selectedElement == null) {
                    scalePivotPoint = null;
                    // Only the width and height of the transformed canvas bounds are used; the
                    // translation does not change them.
                    Matrix matrix = new Matrix(signView.getMatrix());
                    matrix.postTranslate(viewOffset.x, viewOffset.y);
                    RectF rectF = new RectF(svRect);
                    matrix.mapRect(rectF);
                    int diffX = diffX(firstMiddlePoint, secondMiddlePoint);
                    int diffY = diffY(firstMiddlePoint, secondMiddlePoint);
                    // Pan is limited to half the transformed canvas width. For example, width 1000
                    // gives a limit of 500; an offset of 480 plus a step of 30 snaps the offset to
                    // 500 with its current sign, and the scroll is not updated on that step.
                    if (Math.abs(viewOffset.x + diffX) > (int) (rectF.width() / 2)) {
                        int sign = viewOffset.x / Math.abs(viewOffset.x);
                        viewOffset.x = sign * (int) (rectF.width() / 2);
                    } else {
                        viewOffset.x += diffX;
                        scrollView.setScrollX(-viewOffset.x);
                    }

                    if (Math.abs(viewOffset.y + diffY) > (int) (rectF.height() / 2)) {
                        int sign = viewOffset.y / Math.abs(viewOffset.y);
                        viewOffset.y = sign * (int) (rectF.height() / 2);
                    } else {
                        viewOffset.y += diffY;
                        scrollView.setScrollY(-viewOffset.y);
                    }
                }
            }
        }
    }

    private int diffY(Point firstMiddlePoint, Point secondMiddlePoint) {
        return (secondMiddlePoint.y - firstMiddlePoint.y);
    }


    private int diffX(Point firstMiddlePoint, Point secondMiddlePoint) {
        return (secondMiddlePoint.x - firstMiddlePoint.x);
    }

    /**
     * Each coordinate is halved before adding, so integer truncation applies twice: x 3 and 5 give
     * 1+2 = 3 rather than 4.
     */
    private static Point getMiddle(Point firstPoint, Point secondPoint) {
        return new Point(firstPoint.x / 2 + secondPoint.x / 2, firstPoint.y / 2 + secondPoint.y / 2);
    }


    /**
     * Returns 0 when either point is null; the order of the arguments does not matter because the
     * differences are squared.
     */
    private double distance(Point point1, Point point2) {
        if (point1 == null || point2 == null) {
            return 0;
        }
        int diffX = diffX(point2, point1);
        int diffY = diffY(point2, point1);
        return Math.sqrt(diffX * diffX + diffY * diffY);
    }

    /**
     * Ends zoom mode when any extra finger lifts; a selected object's scale gesture is finished on
     * the canvas.
     */
    private void onStopZoom() {
        firstPoint = null;
        secondPoint = null;
        secondPointerId = -1;
        zoomingEnabled = false;
        if (selectedElement != null) {
            signView.elementScaleFinish();
        }
    }

    private boolean zoomingEnabled;
    private SelectableTool selectedElement;
    private DrawView.SignViewPositionMapper signViewPositionMapper;
    private TextEditView textEditView;
    private View deleteButton;

    private void onStartZoom() {
        zoomingEnabled = true;
    }

    public void clear() {
        signView.clear();
    }

    /**
     * Opens the picker at the canvas's current color, with the alpha slider so the alpha can be
     * chosen too. OK applies the chosen color; Cancel changes nothing.
     */
    private void showColorDialog() {
        final int color = signView.getColor();
        final ColorPickerDialog dialog = new ColorPickerDialog(getContext(), color);
        dialog.setAlphaSliderVisible(true);
        dialog.setTitle(Utils.getLocalString("pickColorTitle", "Pick a color"));

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                setBrushColor(dialog.getColor());
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        dialog.show();
    }

    /**
     * Paints the color button as an outline layer under a fill layer. The fill's channels are
     * multiplied by the color with nothing added, and its alpha follows the color's alpha, so a
     * half-transparent color shows as a half-transparent fill.
     */
    private void fireColorChanged(int colorInt) {
        LayerDrawable layerDrawable;
        Drawable fillDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_palette, null);
        Drawable outline = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_palette_outline, null);
        if (fillDrawable != null) {
            fillDrawable.setColorFilter(new LightingColorFilter(colorInt, Color.BLACK));
            fillDrawable.setAlpha(Color.alpha(colorInt));
        }
        layerDrawable = new LayerDrawable(new Drawable[]{
                outline, fillDrawable});
        colorButton.setImageDrawable(layerDrawable);
    }

    /**
     * Commits any open text editor first, so pending text reaches the canvas before its bitmap is
     * read.
     */
    public Bitmap getBitmap() {
        if (textEditView != null) {
            finishTextEditing();
        }
        return signView.getBitmap();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.color_button) {
            showColorDialog();
        } else if (id == R.id.undo_button) {
            undo();
        } else if (id == R.id.redo_button) {
            redo();
        } else if (id == R.id.active_tool_button) {
            toggleToolBar();
        } else if (id == R.id.brush_size_button) {
            editBrushSize();
        } else if (id == R.id.text_size_button) {
            editFontSize();
        }
    }

    /**
     * One slider is shared by both size controls. The old listener is removed before
     * setMax/setProgress so loading the current value does not fire a change back, and the new
     * listener writes each move to the font size (0–100).
     */
    private void editFontSize() {
        toggleSizeBar();
        sizeBar.setOnSeekBarChangeListener(null);
        sizeBar.setMax(100);
        sizeBar.setProgress(fontSize);
        sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setFontSize(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Same sequence as editFontSize, but bound to the brush width.
     */
    private void editBrushSize() {
        toggleSizeBar();
        sizeBar.setOnSeekBarChangeListener(null);
        sizeBar.setMax(100);
        sizeBar.setProgress(strokeWidth);
        sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setStrokeWidth(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void updateBrushSizeLabel(int value) {
        brushSizeText.setText(value + " px");
    }

    /**
     * Each tap of a size button flips the slider's visibility and also rebinds the slider to that
     * control.
     */
    private void toggleSizeBar() {
        showSizeBar(sizeBar.getVisibility() != VISIBLE);
    }

    /**
     * Showing the slider hides the tool bar, and showToolBar does the reverse, so at most one of
     * them is opened at a time. The hide path calls nothing further, so the two methods cannot
     * recurse.
     */
    private void showSizeBar(boolean show) {
        if (show) {
            showToolBar(false);
        }
        animateViewVisibility(sizeBar, show);
    }

    private void toggleToolBar() {
        showToolBar(drawTools.getVisibility() != VISIBLE);
    }

    private void showToolBar(boolean show) {
        if (show) {
            showSizeBar(false);
        }
        animateViewVisibility(drawTools, show);
    }

    /**
     * Fades a view in or out. It is made VISIBLE when the fade-in starts and GONE only when the
     * fade-out ends, so it stays visible while fading out. Each call replaces the listener on the
     * view's animator.
     */
    private void animateViewVisibility(final View view, boolean show) {
        if (show) {
            view.animate().alpha(1f).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    view.setVisibility(VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).start();
        } else {
            view.animate().alpha(0f).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setVisibility(GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).start();
        }
    }


    /**
     * The selection overlay is hidden before the canvas steps through history.
     */
    private void redo() {
        hideEditOverlay();
        signView.redo();
    }

    private void undo() {
        hideEditOverlay();
        signView.undo();
    }

    public float getStrokeWidth() {
        return signView.getStrokeWidth();
    }


    public int getBrushColor() {
        return brushColor;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        loadImage(imageUrl);
    }

    /**
     * Updates the field, the px label and the canvas, then redraws the overlay from the selected
     * object's current rectangle.
     */
    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        updateBrushSizeLabel(strokeWidth);
        signView.setStrokeWidth(strokeWidth);
        updateEditOverlay(selectedElement);
    }

    /**
     * Also resizes the text in an open editor, so typing previews the new size before commit.
     */
    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
        updateFontSizeLabel(fontSize);
        signView.setFontSize(fontSize);
        if (textEditView != null) {
            textEditView.setTextSize(fontSize);
        }
        updateEditOverlay(selectedElement);
    }

    public void setBrushColor(int brushColor) {
        this.brushColor = brushColor;
        if (textEditView != null) {
            textEditView.setTextColor(brushColor);
        }
        signView.setColor(brushColor);
        fireColorChanged(brushColor);
    }

    /**
     * Hides the overlay and both bars every time. Returns true only when an open text editor was
     * committed, so the caller can treat Back as consumed in that case.
     */
    public boolean onBackPressed() {
        hideEditOverlay();
        showSizeBar(false);
        showToolBar(false);
        if (textEditView != null) {
            finishTextEditing();
            return true;
        }
        return false;
    }

    public boolean hasChanges() {
        return signView.getHasChanges();
    }

    /**
     * Caller settings: ARGB colors for the canvas border, backdrop and page; the source width and
     * height for proportional layout; and a starting tool id. Width, height and tool use -1 for
     * unset.
     */
    public static class Options {
        public int foregroundColor, backgroundColor, pageColor;
        public int width, height;
        public int tool;
    }
}
