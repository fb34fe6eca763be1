// The formula language of calculated fields, default values and conditions (FormulasEngine.getExpressionResultString).
// Values are BigDecimal, String, Date, Boolean, or null for an empty one. Field values come in typed:
// NUMBER{"1.5"}, STRING{"text"}, DATE{"2019-05-01T10:00:00.0000000+0000"} (FormulasEngine.valueToString).
grammar Formula;

@header {
import com.solrafen.snappii.formulas.FormulasEngine;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
}

@parser::members {
    {
        // a formula that does not parse throws (FormulasEngine retries an SLL failure with LL)
        removeErrorListeners();
        setErrorHandler(new DefaultErrorStrategy() {
            @Override
            public void recover(Parser recognizer, RecognitionException e) {
                throw e;
            }

            @Override
            public Token recoverInline(Parser recognizer) {
                throw new InputMismatchException(recognizer);
            }

            @Override
            public void sync(Parser recognizer) {
            }
        });
    }

    private static String unquote(String literal) {
        return literal.substring(1, literal.length() - 1);
    }

    private static String text(Object value) {
        if (value == null) {
            return "";
        } else if (value instanceof BigDecimal) {
            return FormulasEngine.decimalToString((BigDecimal) value);
        } else if (value instanceof Date) {
            return FormulasEngine.dateToString((Date) value);
        }
        return value.toString();
    }

    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal || value == null) {
            return (BigDecimal) value;
        } else if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return FormulasEngine.stringToDecimal(text(value));
    }

    private static Date date(Object value) {
        if (value instanceof Date || value == null) {
            return (Date) value;
        }
        String string = text(value);
        return string.isEmpty() ? null : FormulasEngine.stringToDate(string);
    }

    private static boolean bool(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof BigDecimal) {
            return ((BigDecimal) value).signum() != 0;
        }
        return "true".equalsIgnoreCase(text(value));
    }

    private static Object add(Object a, Object b) {
        if (a instanceof Date && b instanceof BigDecimal) {
            return new Date(((Date) a).getTime() + ((BigDecimal) b).longValue() * 1000L);
        } else if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).add((BigDecimal) b);
        } else if ((a == null || a instanceof BigDecimal) && (b == null || b instanceof BigDecimal)) {
            return null;
        }
        return text(a) + text(b);
    }

    private static Object subtract(Object a, Object b) {
        if (a instanceof Date && b instanceof Date) {
            return FormulasEngine.dateDiff((Date) a, (Date) b);
        } else if (a instanceof Date) {
            BigDecimal seconds = number(b);
            return seconds == null ? null : new Date(((Date) a).getTime() - seconds.longValue() * 1000L);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        return x == null || y == null ? null : x.subtract(y);
    }

    private static Object arithmetic(String operator, Object a, Object b) {
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x == null || y == null) {
            return null;
        } else if ("*".equals(operator)) {
            return x.multiply(y);
        } else if ("/".equals(operator)) {
            return FormulasEngine.divide(x, y);
        }
        return FormulasEngine.mod(x, y);
    }

    private static boolean compare(String operator, Object a, Object b) {
        int result;
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x == null || y == null) {
                return "==".equals(operator) ? x == y : "!=".equals(operator) && x != y;
            }
            result = x.compareTo(y);
        } else if (a instanceof Date || b instanceof Date) {
            Date x = date(a);
            Date y = date(b);
            if (x == null || y == null) {
                return "==".equals(operator) ? x == y : "!=".equals(operator) && x != y;
            }
            result = x.compareTo(y);
        } else if (a instanceof Boolean || b instanceof Boolean) {
            result = bool(a) == bool(b) ? 0 : 1;
        } else if ("==".equals(operator) || "!=".equals(operator)) {
            result = FormulasEngine.stringEqualsIgnoreCase(text(a), text(b)) ? 0 : 1;
        } else {
            result = text(a).compareToIgnoreCase(text(b));
        }
        switch (operator) {
            case "==": return result == 0;
            case "!=": return result != 0;
            case "<": return result < 0;
            case "<=": return result <= 0;
            case ">": return result > 0;
            default: return result >= 0;
        }
    }

    private static boolean isEmpty(Object value) {
        if (value instanceof BigDecimal || value == null) {
            return FormulasEngine.isEmpty((BigDecimal) value);
        } else if (value instanceof Date) {
            return FormulasEngine.isEmpty((Date) value);
        }
        return FormulasEngine.isEmpty(text(value));
    }

    private static Object datePart(Object value, int part) {
        Date date = date(value);
        return date == null ? null : new BigDecimal(FormulasEngine.extractDatePart(date, part));
    }

    private static Object call(String name, List<Object> args) {
        Object a = args.isEmpty() ? null : args.get(0);
        Object b = args.size() < 2 ? null : args.get(1);
        switch (name.toUpperCase()) {
            case "IN_TEXT": return text(a);
            case "GET_DATE": return FormulasEngine.formatToDate(date(a));
            case "GET_TIME": return FormulasEngine.formatToTime(date(a));
            case "DATE_OPERATION": return FormulasEngine.dateToString(date(a));
            case "FULL_TIME_OPERATION": return FormulasEngine.fullDateTimeToString(date(a));
            case "BOOLEAN_OPERATION": return String.valueOf(bool(a));
            case "IF": return bool(a) ? b : (args.size() > 2 ? args.get(2) : null);
            case "NOW":
            case "FULLTIME": return new Date();
            case "IS_EMPTY": return isEmpty(a);
            case "IS_ONLINE": return FormulasEngine.isOnline();
            case "GUID": return FormulasEngine.guid();
            case "RAND": return BigDecimal.valueOf(FormulasEngine.rand(args.isEmpty() ? 1 : number(a).doubleValue()));
            case "RANDOM": return args.size() < 2 ? FormulasEngine.random()
                    : FormulasEngine.random(number(a).intValue(), number(b).intValue());
            case "ROUND": return FormulasEngine.round(number(a), b == null ? 0 : number(b).intValue());
            case "FLOOR": return FormulasEngine.floor(number(a));
            case "MOD": return arithmetic("%", a, b);
            case "CURRENCY": return number(a) == null ? "" : FormulasEngine.formatToCurrency(number(a));
            case "LOCATION": return FormulasEngine.formatToLocation(text(a));
            case "ADDRESS": return FormulasEngine.formatToAddress(text(a));
            case "DISTANCE": {
                Double distance = args.size() == 4
                        ? FormulasEngine.getDistance(text(a), text(b), text(args.get(2)), text(args.get(3)))
                        : FormulasEngine.getDistance(text(a), text(b));
                return distance == null ? null : BigDecimal.valueOf(distance);
            }
            case "SUBSTRING": return args.size() > 2
                    ? FormulasEngine.substring(text(a), number(b).intValue(), number(args.get(2)).intValue())
                    : FormulasEngine.substring(text(a), number(b).intValue());
            case "FORMAT_DATE": return FormulasEngine.formatDate(date(a), text(b));
            case "TO_DATE": return FormulasEngine.stringToDateWithDefaultFormat(text(a));
            case "TO_TIME": return FormulasEngine.stringToTimeWithDefaultFormat(text(a));
            case "TO_DATETIME": return FormulasEngine.stringToDateTimeWithDefaultFormat(text(a));
            case "IN_DAYS": {
                Double days = FormulasEngine.inDays(date(a), date(b));
                return days == null ? null : BigDecimal.valueOf(days.longValue());
            }
            case "DATE_DIFF": return FormulasEngine.dateDiff(date(a), date(b));
            case "YEAR": return datePart(a, Calendar.YEAR);
            case "MONTH": return datePart(a, Calendar.MONTH);
            case "DAY": return datePart(a, Calendar.DAY_OF_MONTH);
            case "WEEKDAY": return datePart(a, Calendar.DAY_OF_WEEK);
            case "HOUR": return datePart(a, Calendar.HOUR_OF_DAY);
            case "MINUTE": return datePart(a, Calendar.MINUTE);
            case "LOG": FormulasEngine.log(args.toArray()); return a;
            default: throw new IllegalArgumentException("Unknown formula function " + name);
        }
    }
}

formula returns [String result]
    : e=expression EOF { $result = text($e.v); }
    ;

expression returns [Object v]
    : a=andExpression { $v = $a.v; } ( '||' b=andExpression { $v = bool($v) || bool($b.v); } )*
    ;

andExpression returns [Object v]
    : a=notExpression { $v = $a.v; } ( '&&' b=notExpression { $v = bool($v) && bool($b.v); } )*
    ;

notExpression returns [Object v]
    : '!' a=notExpression { $v = !bool($a.v); }
    | c=comparison { $v = $c.v; }
    ;

comparison returns [Object v]
    : a=additive { $v = $a.v; } ( op=('==' | '!=' | '<' | '<=' | '>' | '>=') b=additive { $v = compare($op.text, $v, $b.v); } )?
    ;

additive returns [Object v]
    : a=multiplicative { $v = $a.v; }
      ( '+' b=multiplicative { $v = add($v, $b.v); } | '-' c=multiplicative { $v = subtract($v, $c.v); } )*
    ;

multiplicative returns [Object v]
    : a=unary { $v = $a.v; } ( op=('*' | '/' | '%') b=unary { $v = arithmetic($op.text, $v, $b.v); } )*
    ;

unary returns [Object v]
    : '-' a=unary { $v = $a.v == null ? null : number($a.v).negate(); }
    | p=primary { $v = $p.v; }
    ;

primary returns [Object v]
    : NUMBER { $v = new BigDecimal($NUMBER.text); }
    | STRING { $v = unquote($STRING.text); }
    | 'NUMBER' '{' s=STRING '}' { $v = FormulasEngine.stringToDecimal(unquote($s.text)); }
    | 'STRING' '{' s=STRING '}' { $v = unquote($s.text); }
    | 'DATE' '{' s=STRING '}' { $v = date(unquote($s.text)); }
    | ( 'true' | 'TRUE' ) { $v = Boolean.TRUE; }
    | ( 'false' | 'FALSE' ) { $v = Boolean.FALSE; }
    | '(' e=expression ')' { $v = $e.v; }
    | NAME '(' args=arguments ')' { $v = call($NAME.text, $args.list); }
    ;

arguments returns [List<Object> list]
    @init { $list = new ArrayList<Object>(); }
    : ( a=expression { $list.add($a.v); } ( ',' b=expression { $list.add($b.v); } )* )?
    ;

NUMBER : [0-9]+ ( '.' [0-9]+ )? ;
STRING : '"' ( '\\' . | ~["\\] )* '"' ;
NAME : [A-Za-z_] [A-Za-z_0-9]* ;
WS : [ \t\r\n]+ -> skip ;
UNKNOWN : . ;
