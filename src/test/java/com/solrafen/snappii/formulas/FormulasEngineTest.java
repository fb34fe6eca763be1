package com.solrafen.snappii.formulas;

import com.solrafen.snappii.AppRunner;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.DataType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class FormulasEngineTest {

    @Before
    public void startApp() {
        AppRunner.start();
    }

    /**
     * NUMBER{…} and STRING{…} are typed values as the forms insert them. * binds before +, so
     * 2*3.5+1 = 8. Division is shown to six decimals: 10/3 gives 3.333333. A null number makes the
     * result "". SUBSTRING(s, 0, 4) gives "milk". IN_DAYS from 1 May 09:00 to 3 May 10:00 is 2. ==
     * on text ignores case.
     */
    @Test
    public void computesTheFormulasTheFormsBuild() {
        assertEquals("8", FormulasEngine.executeExpression("NUMBER{\"2\"} * NUMBER{\"3.5\"} + 1", DataType.NUMBER));
        assertEquals("7", FormulasEngine.executeExpression("1 + 2 * 3", DataType.NUMBER));
        assertEquals("3.333333", FormulasEngine.executeExpression("NUMBER{\"10\"} / 3", DataType.NUMBER));
        assertEquals("", FormulasEngine.executeExpression("NUMBER{\"null\"} + 1", DataType.NUMBER));
        assertEquals("1, 2", FormulasEngine.executeExpression("IN_TEXT(NUMBER{\"1\"})+ \", \" + IN_TEXT(NUMBER{\"2\"})", DataType.TEXT));
        assertEquals("Buy milk", FormulasEngine.executeExpression("STRING{\"Buy\"} + \" \" + SUBSTRING(STRING{\"milk and eggs\"}, 0, 4)", DataType.TEXT));
        assertEquals("say \"hi\"", FormulasEngine.executeExpression("STRING{\"say \\\"hi\\\"\"}", DataType.TEXT));
        assertEquals("2", FormulasEngine.executeExpression(
                "IN_DAYS(DATE{\"2019-05-03T10:00:00.000\"}, DATE{\"2019-05-01T09:00:00.000\"})", DataType.NUMBER));
        assertEquals("5", FormulasEngine.executeExpression("MONTH(DATE{\"2019-05-03T10:00:00.000\"})", DataType.NUMBER));
        assertEquals("big", FormulasEngine.executeExpression("IF(NUMBER{\"5\"} > 3, \"big\", \"small\")", DataType.TEXT));
        assertEquals("true", FormulasEngine.executeExpression("NUMBER{\"5\"} >= 5 && STRING{\"a\"} == \"A\"", DataType.BOOLEAN));

        String distance = FormulasEngine.executeExpression(
                "DISTANCE(STRING{\"40.7128,-74.0060\"}, STRING{\"34.0522,-118.2437\"})", DataType.NUMBER);
        // The result follows the app's distance units: about 3936 km or 2445 miles between these
        // two points, checked to within 5.
        double expected = "Kilometers".equals(SnappiiApplication.getInstance().getDistanceUnits()) ? 3936 : 2445;
        assertEquals(expected, Double.parseDouble(distance), 5);
    }

    /**
     * A parse error, an unknown function or a division by zero gives null, whereas a null input
     * gives "".
     */
    @Test
    public void aFormulaThatDoesNotParseOrCalculateHasNoResult() {
        assertNull(FormulasEngine.executeExpression("1 +", DataType.NUMBER));
        assertNull(FormulasEngine.executeExpression("NO_SUCH_FUNCTION(1)", DataType.TEXT));
        assertNull(FormulasEngine.executeExpression("NUMBER{\"1\"} / 0", DataType.NUMBER));
    }
}
