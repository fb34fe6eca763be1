package com.solrafen.snappii.payments.util;

import com.solrafen.snappii.payments.stripe.StripeCard;

import org.junit.Test;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Brand detection, whole-card checks and expiry checks of CreditCardValidator.
 */
public class CreditCardValidatorTest {

    private final CreditCardValidator validator = new CreditCardValidator();

    @Test
    public void namesTheBrandByPrefix() {
        // Numbers and brands pair up by index; the 2223 prefix is MasterCard's newer range.
        List<String> numbers = Arrays.asList("4242424242424242", "5555555555554444", "2223003122003222",
                "378282246310005", "6011111111111117", "3530111333300000", "30569309025904", "36227206271667",
                "9111111111111111", "");
        List<String> brands = Arrays.asList("Visa", "MasterCard", "MasterCard", "American Express", "Discover", "JCB",
                "Diners Club", "Diners Club", "Unknown", "Unknown");
        for (int i = 0; i < numbers.size(); i++) {
            // The number is the failure message, so a failure names the card.
            assertEquals(numbers.get(i), brands.get(i), validator.getType(numbers.get(i)));
        }
    }

    @Test
    public void acceptsACardOnlyWithAValidNumberAndTheCvcLengthOfItsBrand() {
        assertTrue(validator.validateCard(card("4242 4242 4242 4242", 12, 2099, "123")));
        // A two-digit year and a four-digit CVC both pass for a 15-digit American Express.
        assertTrue(validator.validateCard(card("378282246310005", 1, 99, "1234")));
        // Luhn checksum
        assertFalse(validator.validateCard(card("4242424242424241", 12, 2099, "123")));
        // length of the brand (both pass the checksum)
        assertTrue(validator.validateCard(card("4222222222222", 12, 2099, "123")));
        // Prefix 34 is American Express, whose numbers have 15 digits, so 16 digits fail even with
        // a valid checksum.
        assertFalse(validator.validateCard(card("3400000000000000", 12, 2099, "1234")));
        // CVC length: four digits for American Express only
        assertFalse(validator.validateCard(card("378282246310005", 12, 2099, "123")));
        assertFalse(validator.validateCard(card("4242424242424242", 12, 2099, "1234")));
        // A non-digit CVC is refused even at the right length.
        assertFalse(validator.validateCard(card("4242424242424242", 12, 2099, "12a")));
    }

    @Test
    public void expiryInThePastIsRefusedAndRunsToTheEndOfItsMonth() {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so this adds 1 to get the 1 to 12 the validator takes.
        int month = now.get(Calendar.MONTH) + 1;
        Calendar lastMonth = Calendar.getInstance();
        // add() rolls January back to December of the year before.
        lastMonth.add(Calendar.MONTH, -1);

        // The current month still passes, because a card runs to the end of its month.
        assertTrue(validator.validateExpiryDate(year, month));
        // A two-digit year counts as the same year.
        assertTrue(validator.validateExpiryDate(year % 100, month));
        assertFalse(validator.validateExpiryDate(lastMonth.get(Calendar.YEAR), lastMonth.get(Calendar.MONTH) + 1));
        // Months outside 1 to 12 are refused, even in a future year.
        assertFalse(validator.validateExpiryDate(year + 1, 13));
        assertFalse(validator.validateExpiryDate(year + 1, 0));
    }

    private static StripeCard card(String number, int month, int year, String cvc) {
        StripeCard card = new StripeCard();
        card.setNumber(number);
        card.setExpMonth(month);
        card.setExpYear(year);
        card.setCVC(cvc);
        return card;
    }
}
