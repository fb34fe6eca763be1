/*
 * A drawing surface that records each finished tool stroke in a history list and renders it onto
 * an offscreen ARGB bitmap, which onDraw copies to the screen with a border. A gesture runs
 * drawStart, then drawProgress (through onDrawProgress), then drawStop: drawStart builds a tool
 * from the current tool id, color, stroke width and font size; drawStop stores the tool in
 * history. Undo and redo only move undoCount, which marks how many entries at the end of history
 * are undone. redrawCanvas repaints the background, syncs undone state on Revertable entries and
 * draws the active entries. A Listener is told about history changes, selections and moves.
 */
package com.solrafen.snappii.draw.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.solrafen.draw.R;
import com.solrafen.snappii.draw.tools.Arrow1;
import com.solrafen.snappii.draw.tools.Arrow2;
import com.solrafen.snappii.draw.tools.BaseTool;
import com.solrafen.snappii.draw.tools.EllipseTool;
import com.solrafen.snappii.draw.tools.EraseTool;
import com.solrafen.snappii.draw.tools.LineTool;
import com.solrafen.snappii.draw.tools.PencilTool;
import com.solrafen.snappii.draw.tools.RectangleTool;
import com.solrafen.snappii.draw.tools.SelectionTool;
import com.solrafen.snappii.draw.tools.TextTool;
import com.solrafen.snappii.draw.tools.interfaces.DrawTool;
import com.solrafen.snappii.draw.tools.interfaces.HasColor;
import com.solrafen.snappii.draw.tools.interfaces.HasText;
import com.solrafen.snappii.draw.tools.interfaces.Revertable;
import com.solrafen.snappii.draw.tools.interfaces.SelectableTool;
import com.solrafen.snappii.draw.tools.interfaces.StrokeWidth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SignView extends View {
    private static final String TAG = SignView.class.getSimpleName();

    /**
     * Settings applied to each tool built in createDrawingTool and, where the active tool supports
     * them, pushed to it at once.
     */
    private int color;
    private int fontSize;
    private float strokeWidth;
    private int pageColor;

    private int toolId;
    /**
     * Offscreen buffer that backgroundCanvas draws into; it is rebuilt on every positive size
     * change, so its earlier pixels are lost then.
     */
    private Bitmap bitmap;
    private Canvas backgroundCanvas;
    private int borderWidth;
    private Paint borderPaint;
    private int borderColor = Color.GRAY;

    /**
     * Gesture phase, 0 until the first drawStart; drawProgress and drawStop refuse to run unless
     * it is STATE_START or STATE_PROGRESS.
     */
    private int state;

    private static final int STATE_START = 1;
    private static final int STATE_PROGRESS = 2;
    private static final int STATE_STOP = 3;
    private Paint bitmapPaint;
    /**
     * Optional background image, kept so that it can be scaled onto the buffer again whenever the
     * canvas is redrawn or resized.
     */
    private Bitmap initialBitmap;

    /**
     * Number of history entries, counted from the end, that are undone; entries at index size -
     * undoCount and above are skipped when drawing.
     */
    private int undoCount = 0;
    private ArrayList<DrawTool> history;
    private Paint backgroudPaint;
    private Listener listener;
    private SelectableTool selectedObject;
    private DrawTool activeTool;
    private Rect canvasRect;


    public SignView(Context context) {
        super(context);

        // Without this the View skips onDraw, and the buffer would never reach the screen.
        setWillNotDraw(false);
        setDrawingCacheEnabled(true);
        init();
    }

    public SignView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setDrawingCacheEnabled(true);
        init();
    }

    public SignView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        setDrawingCacheEnabled(true);
        init();
    }

    public void clear() {
        // Drops all entries, including undone ones, so neither undo nor redo has anything left to
        // restore.
        history.clear();
        undoCount = 0;
        activeTool = null;
        clearAll();
        onHistoryChanged();
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
        // The size is always stored for later tools, but a redraw happens only when the active
        // tool shows text.
        if (activeTool instanceof HasText) {
            ((HasText) activeTool).setTextSize(fontSize);
        } else {
            return;
        }
        redrawCanvas();
    }

    public void addText(Point point, TextTool textTool) {
        // The text is placed with its baseline one text height below the touched point, and its
        // run extends one view width to the right. For example, a touch at (10, 50) with a pixel
        // size of 30 starts at (10, 80).
        int pixelTextSize = (int) TextTool.getPixelTextSize(fontSize);
        textTool.start(new Point(point.x, point.y + pixelTextSize));
        textTool.progress(Collections.singletonList(new Point(point.x + getWidth(), point.y + pixelTextSize)));
        textTool.stop();
        activeTool = null;
        if (textTool.saveInHistory()) {
            addToHistory(textTool);
            redrawCanvas();
            onHistoryChanged();
        }
    }

    private void addToHistory(DrawTool textTool) {
        // The same tool object is never stored twice, so a SelectionTool that stays active after
        // drawStop can be saved again on elementScaleFinish without a duplicate entry.
        if (!history.contains(textTool))
            history.add(textTool);
    }

    public void clearTool() {
        if (activeTool != null) {
            // The in-progress tool is cancelled without being saved to history.
            activeTool.cancel();
            activeTool = null;
            redrawCanvas();
        }
    }

    public void deleteTool(SelectableTool selectedElement) {
        if (selectedElement != null) {
            // The deletion is recorded as a new EraseTool entry that hides the element, so undo
            // can bring the element back.
            EraseTool eraseTool = new EraseTool(getCurrentHistory());
            eraseTool.hideItem(selectedElement);
            addToHistory(eraseTool);
            onHistoryChanged();
            redrawCanvas();
        }
    }

    public boolean getHasChanges() {
        if (history.isEmpty())
            return false;

        int historySize = this.history.size();

        // Every entry is undone, so nothing counts as visible.
        if (historySize <= undoCount)
            return false;

        int selectableElements = 0;

        // Only active entries are counted, those not undone. For example, with size 5 and
        // undoCount 2, indices 2 down to 0 are checked. True once any SelectableTool among them is
        // not hidden.
        for (int i = historySize - undoCount - 1; i >= 0; i--) {
            DrawTool tool = history.get(i);
            if(tool instanceof SelectableTool) {
                if(!((SelectableTool) tool).isHidden()){
                    selectableElements++;
                }
            }
        }

        return selectableElements != 0;
    }

    public void elementScaleProgress(float scale) {
        if (activeTool instanceof SelectionTool) {
            ((SelectionTool) activeTool).setScale(scale);
        } else
            return;
        redrawCanvas();
    }

    public void elementScaleFinish() {
        if (activeTool != null)
            saveActiveToolToHistory();
    }

    public void setPageColor(int pageColor) {
        this.pageColor = pageColor;
        // Only the paint changes here; the new color appears on the next redraw.
        backgroudPaint.setColor(pageColor);
    }

    public int getPageColor() {
        return pageColor;
    }

    public void init() {
        // The border is at least 2 px wide, even if the resource dimension is smaller.
        borderWidth = Math.max(2, getResources().getDimensionPixelSize(R.dimen.sign_view_border_size));
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setColor(borderColor);

        new Paint(Paint.DITHER_FLAG);

        backgroudPaint = new Paint();
        backgroudPaint.setStyle(Paint.Style.FILL);
        backgroudPaint.setColor(pageColor);

        history = new ArrayList<>();
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // A zero width or height would make Bitmap.createBitmap fail, so the buffer is only
        // rebuilt for a real size.
        if (w > 0 && h > 0) {
            canvasRect = new Rect(0, 0, w, h);
            initDrawing();
            clearAll();
            Log.d(TAG, "Sign view layout finish");
            // Reapplies the stored background image to the new buffer, scaled to the new size.
            setBitmap(initialBitmap);
        }
    }


    private void initDrawing() {
        Log.d(TAG, "Sign view layout start");
        bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        backgroundCanvas = new Canvas(bitmap);
        // The buffer starts fully transparent until the background is painted in.
        backgroundCanvas.drawColor(Color.TRANSPARENT);


        bitmapPaint = new Paint();
        bitmapPaint.setDither(true);
        bitmapPaint.setAntiAlias(true);
        // Filtering is off, so a scaled background image is sampled without smoothing.
        bitmapPaint.setFilterBitmap(false);
    }

    public boolean onDrawProgress(MotionEvent event, DrawView.SignViewPositionMapper positionMapper) {
        int actionIndex = MotionEventCompat.getActionIndex(event);
        int historySize = event.getHistorySize();
        ArrayList<Point> points = new ArrayList<Point>();
        // The batched intermediate samples of this pointer are taken oldest first, and the current
        // position goes last, so the tool receives the whole path since the previous event, mapped
        // into this view's coordinates.
        for (int j = 0; j < historySize; j++) {
            int x = (int) event.getHistoricalX(actionIndex, j);
            int y = (int) event.getHistoricalY(actionIndex, j);
            points.add(positionMapper.toSignView(new Point(x, y)));
        }
        points.add(positionMapper.toSignView(new Point((int) event.getX(actionIndex), (int) event.getY(actionIndex))));
        return drawProgress(points);
    }

    public boolean drawStop() {
        //it can be only from STATE_START or STATE_PROGRESS
        if (state != STATE_START && state != STATE_PROGRESS)
            return false;
        state = STATE_STOP;

        // The finished tool is stored before the active reference is dropped, or the stroke would
        // vanish from the next redraw.
        if (activeTool != null)
            saveActiveToolToHistory();

        // A selection stays active after the finger lifts, so elementScaleProgress can still scale
        // the selected element.
        if (!(activeTool instanceof SelectionTool)) {
            activeTool = null;
            redrawCanvas();
        }
        return true;
    }

    private void saveActiveToolToHistory() {
        // stop must come before saveInHistory, since the tool decides whether it is worth keeping
        // only once it is finished.
        activeTool.stop();
        if (activeTool.saveInHistory()) {
            addToHistory(activeTool);
            onHistoryChanged();
            redrawCanvas();
        }

    }

    private boolean drawProgress(List<Point> points) {
        //it can be only from STATE_START or STATE_PROGRESS
        if (state != STATE_START && state != STATE_PROGRESS)
            return false;
        state = STATE_PROGRESS;
        if (activeTool != null) {
            activeTool.progress(points);
            // While a selection is being dragged, the listener receives the same selected object
            // as each batch of points arrives.
            if ((activeTool instanceof SelectionTool) && listener != null) {
                listener.onObjectMoved(selectedObject);
            }
        }
        redrawCanvas();
        return true;
    }

    public boolean drawStart(Point point) {
        //delete all undone elements after this point
        clearRedoList();

        activeTool = createDrawingTool(toolId);

        if (listener != null) {
            // A true result means the listener handled the touch. The method then returns before
            // the state or tool start is set, leaving the state as it was.
            if (listener.beforeStartDraw(activeTool, point)) {
                return true;
            }
        }
        state = STATE_START;
        activeTool.start(point);
        if (activeTool instanceof SelectionTool) {
            // The tool picks its item from the active history prefix it was built with.
            selectedObject = ((SelectionTool) activeTool).getSelectedItem();
            if (listener != null) {
                listener.onObjectSelect(selectedObject);
            }
        }
        redrawCanvas();
        return true;
    }

    private void clearRedoList() {
        int size = history.size();
        // Removes the undone tail through the list view. For example, with size 5 and undoCount 2,
        // indices 3 and 4 are removed, and the count resets to 0.
        history.subList(size - undoCount, size).clear();
        undoCount = 0;
    }

    private DrawTool createDrawingTool(int toolId) {
        BaseTool drawingTool;
        // Id 3 and any id not listed fall through to PencilTool.
        switch (toolId) {
            case 1:
                drawingTool = new LineTool();
                break;
            case 2:
                drawingTool = new RectangleTool();
                break;
            case 6:
                drawingTool = new EllipseTool();
                break;
            case 7:
                drawingTool = new TextTool();
                break;
            case 4:
                drawingTool = new Arrow1();
                break;
            case 5:
                drawingTool = new Arrow2();
                break;
            case 8:
                // Selection and erase tools work on the active history prefix, so undone entries
                // can't be selected or erased.
                drawingTool = new SelectionTool(getCurrentHistory());
                break;
            case 9:
                drawingTool = new EraseTool(getCurrentHistory());
                break;

            default:
                drawingTool = new PencilTool();
                break;
        }
        if (drawingTool instanceof HasColor) {
            ((HasColor) drawingTool).setColor(color);
        }
        if (drawingTool instanceof StrokeWidth) {
            ((StrokeWidth) drawingTool).setStrokeWidth(strokeWidth);
        }
        if (drawingTool instanceof HasText) {
            ((HasText) drawingTool).setTextSize(fontSize);
        }
        return drawingTool;
    }

    private List<DrawTool> getCurrentHistory() {
        // This is a view backed by history, not a copy, so changes to history are seen through it.
        return history.subList(0, history.size() - undoCount);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
        // The border is drawn after the bitmap so it always sits on top of the drawing.
        canvas.drawRect(canvasRect, borderPaint);
    }

    public void redrawCanvas() {
        //draw background
        drawBackgroundImage();

        //move hidden actions
        int historySize = history.size();
        if (historySize > 0) {

            int steps = historySize - undoCount;
            Log.d(TAG, "redrawCanvas: steps=" + steps);

            //last actions have been reverted, change drawn state to otherwise
            for (int i = historySize - 1; i >= 0; i--) {
                DrawTool drawTool = history.get(i);
                if (drawTool instanceof Revertable) {
                    Revertable toolReverted = (Revertable) drawTool;
                    if (i >= steps) {
                        if (!toolReverted.reverted())
                            toolReverted.undo();
                    } else if (toolReverted.reverted())
                        toolReverted.redo();
                }
            }

            //draw selection tools first
            for (int i = 0; i < steps; i++) {
                DrawTool drawTool = history.get(i);
                if ((drawTool instanceof SelectionTool))
                    drawTool.draw(backgroundCanvas);
            }

            for (int i = 0; i < steps; i++) {
                DrawTool drawTool = history.get(i);
                if (!(drawTool instanceof SelectionTool)) {
                    // Non-selection entries can opt out of painting through shouldDraw, such as
                    // ones that an erase has hidden.
                    if (drawTool.shouldDraw()) {
                        drawTool.draw(backgroundCanvas);
                    }
                }
            }
        }
        //draw active tool
        if (activeTool != null)
            activeTool.draw(backgroundCanvas);
        // Only the buffer was changed, so invalidate makes onDraw copy it to the screen.
        invalidate();
    }

    public Bitmap getBitmap() {
        // The element is deselected and the canvas redrawn first, so the copy holds no selection
        // marks.
        unselectSelectedElement();
        redrawCanvas();
        // The caller gets Bitmap.createBitmap of the buffer rather than the buffer itself, or null
        // before the first layout.
        return bitmap != null ? Bitmap.createBitmap(bitmap) : null;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        borderPaint.setColor(borderColor);
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        if (activeTool instanceof StrokeWidth) {
            ((StrokeWidth) activeTool).setStrokeWidth(strokeWidth);
            redrawCanvas();
        }
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setColor(int color) {
        this.color = color;
        if (activeTool instanceof HasColor) {
            ((HasColor) activeTool).setColor(color);
            redrawCanvas();
        }
    }

    public int getColor() {
        return color;
    }

    public void setBitmap(Bitmap b) {
        this.initialBitmap = b;
        // Before the first layout there is no buffer, so the image is only stored until
        // onSizeChanged applies it.
        if (b != null && bitmap != null && backgroundCanvas != null) {

            drawBackgroundImage();
            invalidate();
        }

    }

    private void drawBackgroundImage() {

        if (backgroundCanvas != null && bitmap != null) {
            if (initialBitmap != null) {
                // The whole source image is stretched over the whole buffer. For example, a
                // 500x400 image fills a 1000x800 view at twice its size.
                backgroundCanvas.drawBitmap(initialBitmap,
                        new Rect(0, 0, initialBitmap.getWidth(), initialBitmap.getHeight()),
                        new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                        bitmapPaint);
            } else {
                drawBackgroundColor();
            }
        }
    }

    private void drawBackgroundColor() {
        // A transparent fill drawn the normal way would leave the old pixels in place, so CLEAR
        // mode is used to erase them. pageColor starts at 0, which equals Color.TRANSPARENT, so
        // this is the default path.
        if (pageColor == Color.TRANSPARENT) {
            backgroundCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        } else {
            backgroundCanvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), backgroudPaint);
        }
    }

    private void clearAll() {
        if (bitmap != null && backgroundCanvas != null) {
            drawBackgroundColor();
        }
        redrawCanvas();
    }

    public void redo() {
        unselectSelectedElement();
        undoCount--;
        // A redo with nothing undone is clamped back to 0, and no redraw happens, though the
        // listener is still notified.
        if (undoCount < 0) {
            undoCount = 0;
        } else
            redrawCanvas();
        onHistoryChanged();
    }

    public void undo() {
        unselectSelectedElement();
        undoCount++;
        int historySize = history.size();
        // undoCount can't exceed the history size. An extra undo is clamped back without a redraw.
        if (undoCount > historySize) {
            undoCount = historySize;
        } else
            redrawCanvas();
        onHistoryChanged();
    }

    private void onHistoryChanged() {
        if (listener != null) {
            // The first flag is true while at least one entry is still active. The second is true
            // while at least one entry is undone.
            listener.historyChanged(undoCount < history.size(), undoCount > 0);
        }
    }

    public void setTool(int toolId) {
        // The new id takes effect only at the next drawStart, and any current selection is
        // dropped.
        this.toolId = toolId;
        unselectSelectedElement();
    }

    private void unselectSelectedElement() {
        // unselect last selected element
        if (selectedObject != null) {
            // The reference is kept, so every later call deselects and redraws the same object
            // again.
            selectedObject.setSelected(false);
            redrawCanvas();
        }
    }


    public void setListener(Listener l) {
        this.listener = l;
    }

    public interface Listener {
        void historyChanged(boolean hasRedo, boolean hasUndo);

        void onObjectSelect(SelectableTool tool);

        void onObjectMoved(SelectableTool tool);

        /**
         * Returning true consumes the touch, and drawStart then starts no tool.
         */
        boolean beforeStartDraw(DrawTool selected, Point point);
    }
}
