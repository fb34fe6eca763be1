package com.solrafen.snappii.ui.validation;

import android.graphics.Rect;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.AppRunner;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.utils.Encryptor;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SValueFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/**
 * A form's declared input rules as the submit checks them (FormView.formValidate): the bundled definition with the
 * New Task form's inputs replaced by inputs declaring each rule.
 */
@RunWith(RobolectricTestRunner.class)
public class FormValidatorTest {

    @Test
    public void requiredFirstThenEachInputsOwnRuleWithAMessageTheAppHas() throws Exception {
        // The app is started first so its assets and strings are ready for the config and for the
        // message lookups.
        AppRunner.start();
        // One input per rule: required text, e-mail, a number with maxLength 10, text with
        // maxLength 5, and a custom regex.
        List<FormInput> inputs = inputsOfForm(
                input("v-name", "text", "1", null),
                input("v-email", "email address", "0", null),
                input("v-hours", "number", "0", 10),
                input("v-code", "text", "0", 5),
                withRegex(input("v-ref", "custom", "0", null), "[A-Z]{2}\\d{3}"));
        SFormValue form = new SFormValue("new-task");
        for (FormInput input : inputs) {
            // Values are built from the parsed inputs, and each gets its control id because the
            // lookups below go by id.
            SValue value = SValueFactory.createControlValue(input, null);
            value.setControlId(input.getControlId());
            form.addControlValue(value);
        }
        FormValidator validator = new FormValidator();

        // Only one failure is reported at a time; with every input empty it is the required
        // v-name.
        assertFailure(validator.validateForm(inputs, form), "v-name", "filledMandatoryFields");
        type(form, "v-name", "Ann");
        type(form, "v-email", "ann@example");
        assertFailure(validator.validateForm(inputs, form), "v-email", "invalidEmailErrorMessage");
        type(form, "v-email", "ann@example.com");
        // For a number, maxLength 10 bounds the value: 10.5 fails and 10 passes.
        type(form, "v-hours", "10.5");
        assertFailure(validator.validateForm(inputs, form), "v-hours", "maxNumberErrorMessage");
        type(form, "v-hours", "10");
        // For text, maxLength counts characters: six fail and five pass.
        type(form, "v-code", "ABCDEF");
        assertFailure(validator.validateForm(inputs, form), "v-code", "maxCharsErrorMessage");
        type(form, "v-code", "ABCDE");
        // "AB12" lacks the third digit the regex asks for; "AB123" matches.
        type(form, "v-ref", "AB12");
        // The result holds the app's message key, not the errorMessage text from the definition.
        assertFailure(validator.validateForm(inputs, form), "v-ref", "invalidValueErrorMessage");
        // a hidden input is not checked
        form.getValueByControlId("v-ref").setVisible(false);
        // Status 0 means the form is valid; 1 means a failure.
        assertEquals(0, validator.validateForm(inputs, form).getStatus());
        form.getValueByControlId("v-ref").setVisible(true);
        type(form, "v-ref", "AB123");
        assertEquals(0, validator.validateForm(inputs, form).getStatus());
    }

    private static void assertFailure(ValidationResult result, String controlId, String message) {
        assertEquals(1, result.getStatus());
        assertEquals(controlId, result.getControlId());
        assertEquals(message, result.getMessage());
        // the dialog shows Utils.getLocalString(message): the app's strings hold the text
        assertNotEquals(message, "--", Utils.getLocalString(message));
    }

    /** As the text input's watcher keeps its value. */
    private static void type(SFormValue form, String controlId, String text) {
        SValue value = form.getValueByControlId(controlId);
        // The empty flag is kept together with the text, as the text watcher does, so both must
        // change together.
        value.setTextValue(text);
        value.setEmpty(text.isEmpty());
    }

    private static JsonObject input(String controlId, String dataType, String required, Integer maxLength) {
        JsonObject input = new JsonObject();
        input.addProperty("controlId", controlId);
        // Every input is a TextInput; its dataType picks the rule that is checked.
        input.addProperty("controlType", "TextInput");
        input.addProperty("name", controlId);
        input.addProperty("dataType", dataType);
        input.addProperty("scrollable", "0");
        // required is the string "1" or "0", as it appears in the definition.
        input.addProperty("required", required);
        if (maxLength != null) {
            input.addProperty("maxLength", maxLength);
        }
        // Each control gets a 300 by 40 frame at (10, 10), inside the 1080x1920 screen passed to
        // the parse.
        JsonObject frame = new JsonObject();
        frame.addProperty("top", 10);
        frame.addProperty("left", 10);
        frame.addProperty("width", 300);
        frame.addProperty("height", 40);
        input.add("frame", frame);
        return input;
    }

    private static JsonObject withRegex(JsonObject input, String regex) {
        JsonObject validation = new JsonObject();
        validation.addProperty("regex", regex);
        // The validator does not return this text; assertFailure expects the message key instead.
        validation.addProperty("errorMessage", "Two letters and three digits");
        JsonObject instructions = new JsonObject();
        instructions.addProperty("margin", 4);
        instructions.addProperty("fontSize", 12);
        instructions.add("validation", validation);
        input.add("instructions", instructions);
        return input;
    }

    private static List<FormInput> inputsOfForm(JsonObject... controls) throws Exception {
        // The bundled definition is read from the encrypted config.bin in the assets.
        String bundled = Encryptor.DecryptConfig(RuntimeEnvironment.getApplication().getAssets(), "config/control.bin");
        JsonObject definition = new JsonParser().parse(bundled).getAsJsonObject();
        JsonArray newTaskControls = new JsonArray();
        for (JsonObject control : controls) {
            newTaskControls.add(control);
        }
        // Only the first tab's controls are replaced; the rest of the definition stays as bundled.
        definition.getAsJsonArray("tabs").get(0).getAsJsonObject().add("controls", newTaskControls);
        Config config = Config.parse(new Rect(0, 0, 1080, 1920), definition.toString());
        List<FormInput> inputs = new ArrayList<>();
        for (JsonObject control : controls) {
            // Each input is looked up from the parsed config so it carries its parsed rules; the
            // cast requires a TextInput to parse to a FormInput.
            Control parsed = config.getControlById(control.get("controlId").getAsString());
            inputs.add((FormInput) parsed);
        }
        return inputs;
    }
}
