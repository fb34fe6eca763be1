/*
 * Builds the Validation instances an input can declare. Most wrap a text test in TextValidation,
 * which turns a null or empty value into OK and a failed test into an error carrying the check's
 * localization key. The pattern checks use Android's Patterns expressions or a custom compiled
 * expression.
 */
package com.solrafen.snappii.ui.validation;

import android.util.Patterns;

import com.solrafen.snappii.values.SValue;

import java.math.BigDecimal;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * The checks a form input can declare. All but {@link #empty()} accept an empty value: whether a value is needed
 * at all is the required check's business.
 */
public final class ValidationsFactory {
    /**
     * Localization key of the error returned when a required input has no value; package-private
     * access makes it visible to the rest of the package.
     */
    static final String REQUIRED_MESSAGE = "filledMandatoryFields";
    private static final int MIN_PASSWORD_LENGTH = 6;

    private ValidationsFactory() {
    }

    private abstract static class TextValidation implements Validation {
        private final String message;

        TextValidation(String message) {
            this.message = message;
        }

        abstract boolean isValid(String text);

        @Override
        public ValidationResult validate(SValue value) {
            // The text is read only for a non-empty value, so isValid never receives null or an
            // empty string.
            String text = value == null || value.isEmpty() ? null : value.getTextValue();
            if (StringUtils.isEmpty(text) || isValid(text)) {
                return ValidationResult.OK;
            }
            return ValidationResult.error(message);
        }
    }

    private static class PatternValidation extends TextValidation {
        private final Pattern pattern;

        PatternValidation(Pattern pattern, String message) {
            super(message);
            this.pattern = pattern;
        }

        @Override
        boolean isValid(String text) {
            return pattern.matcher(text.trim()).matches();
        }
    }

    /** Fails when there is no value. */
    public static Validation empty() {
        return new Validation() {
            @Override
            public ValidationResult validate(SValue value) {
                boolean empty = value == null || value.isEmpty();
                return empty ? ValidationResult.error(REQUIRED_MESSAGE) : ValidationResult.OK;
            }
        };
    }

    public static Validation email() {
        return new PatternValidation(Patterns.EMAIL_ADDRESS, "invalidEmailErrorMessage");
    }

    public static Validation webAddress() {
        return new PatternValidation(Patterns.WEB_URL, "invalidWebAddressErrorMessage");
    }

    public static Validation phone() {
        return new PatternValidation(Patterns.PHONE, "invalidPhoneErrorMessage");
    }

    public static Validation customRegex(String regex) {
        // On a syntax error the problem is logged and a check is returned whose test accepts every
        // text, so that expression blocks no input.
        try {
            return new PatternValidation(Pattern.compile(regex), "invalidValueErrorMessage");
        } catch (PatternSyntaxException e) {
            Timber.e(e, "Invalid validation expression %s", regex);
            return new TextValidation("invalidValueErrorMessage") {
                @Override
                boolean isValid(String text) {
                    return true;
                }
            };
        }
    }

    /** The value must be a number no greater than max. */
    public static Validation maxNumber(final BigDecimal max) {
        return new TextValidation("maxNumberErrorMessage") {
            @Override
            boolean isValid(String text) {
                // Everything but digits, dots and minus signs is stripped first, so "$1,250.00"
                // becomes "1250.00" and is compared with max; text left unparseable, such as
                // "1-2", or "" from "abc", fails.
                String number = text.replaceAll("[^0-9.\\-]", "");
                try {
                    return new BigDecimal(number).compareTo(max) <= 0;
                } catch (NumberFormatException e) {
                    return false;
                }
            }
        };
    }

    public static Validation maxChars(final int max) {
        return new TextValidation("maxCharsErrorMessage") {
            @Override
            boolean isValid(String text) {
                // Length counts UTF-16 chars, so a character outside the basic plane counts as
                // two.
                return text.length() <= max;
            }
        };
    }

    public static Validation password() {
        return new TextValidation("passwordTooShortErrorMessage") {
            @Override
            boolean isValid(String text) {
                // Six is the minimum, so "abcde" fails and "abcdef" passes.
                return text.length() >= MIN_PASSWORD_LENGTH;
            }
        };
    }
}
