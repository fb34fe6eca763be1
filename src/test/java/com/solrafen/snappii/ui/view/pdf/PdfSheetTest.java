package com.solrafen.snappii.ui.view.pdf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.AppRunner;
import com.solrafen.snappii.server.SnappiiServer;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;

/** The PDF Sheet tab shows its form on the PDF's page: what is entered there is what the form submits. */
@RunWith(RobolectricTestRunner.class)
public class PdfSheetTest {
    /**
     * Each test gets its own server stub, and the form's submission is read back from it.
     */
    @Rule
    public final AppRunner.Server stub = new AppRunner.Server();

    @Test
    public void valuesEnteredOnThePageAreSubmitted() {
        TabBottomAppActivity main = AppRunner.start();
        AppRunner.openTab(main, "PDF Sheet");
        // The sheet may exist before it is shown, so the wait ends only once it is on screen.
        SnappiiPdfFormView sheet = AppRunner.waitFor(() -> {
            List<SnappiiPdfFormView> views = AppRunner.views(AppRunner.content(main), SnappiiPdfFormView.class);
            return views.isEmpty() || !views.get(0).isShown() ? null : views.get(0);
        });
        // The fields at tops 100, 140 and 180 submit as Name, City and Agree.
        fieldAt(sheet, 100, EditText.class).setText("Ann");
        fieldAt(sheet, 140, EditText.class).setText("Lyon");
        // One click ticks the unchecked box, which submits as "Yes".
        fieldAt(sheet, 180, CheckBox.class).performClick();

        AppRunner.waitFor(() -> textView(main, "Send")).performClick();

        SnappiiServer.SubmittedForm form = AppRunner.waitFor(() ->
                stub.server.submittedForms().isEmpty() ? null : stub.server.submittedForms().get(0));
        JsonObject values = new JsonObject();
        // The submitted data holds a values array of name/value pairs, flattened here into an
        // object keyed by name. For a repeated name the last pair wins.
        for (JsonElement value : new JsonParser().parse(form.data).getAsJsonObject().getAsJsonArray("values")) {
            values.add(value.getAsJsonObject().get("name").getAsString(), value.getAsJsonObject().get("value"));
        }
        assertEquals("Ann", values.get("Name").getAsString());
        assertEquals("Lyon", values.get("City").getAsString());
        assertEquals("Yes", values.get("Agree").getAsString());
    }

    /** The overlay laid on the page at the top (in PDF points) of a field of the sheet's pdfFrame. */
    private static <V extends View> V fieldAt(View sheet, int top, Class<V> type) {
        for (V view : AppRunner.views(sheet, type)) {
            // Tops must match exactly, and every overlay is expected to have margin layout params.
            if (((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin == top) {
                return view;
            }
        }
        // Throws rather than returning null, so a missing field fails straight away instead of
        // being waited on.
        throw new AssertionError("No field at " + top);
    }

    private static TextView textView(TabBottomAppActivity main, String text) {
        for (TextView view : AppRunner.views(main.getWindow().getDecorView(), TextView.class)) {
            if (text.contentEquals(view.getText()) && view.isShown()) {
                return view;
            }
        }
        return null;
    }
}
