// Stand-in for DateValueType of the hellocharts fork the app was built with (hellocharts 1.5.8 lacks it): what an
// axis' values are.
package lecho.lib.hellocharts.formatter;

public enum DateValueType {
    NUMBER,
    DATE,
    TIME,
    DATETIME
}
