package net.sollatro.oce.model.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * The ranking of values: provided over calculated over default, a value over none.
 */
class InputTest {

    @Test
    void absentOrBlankValuesAreNotProvided() {
        assertFalse(Input.asString("").isProvided());
        assertFalse(Input.asInput(Collections.emptyList()).isProvided());
        assertTrue(Input.asString(" x ").isProvided());
        assertTrue(Input.asDefault("enterprise_cli").isEmpty());
        assertFalse(Input.asCalculated("3.3").isEmpty());
        assertFalse(Input.asBool("", true).isProvided());
        assertTrue(Input.asBool("", true).get());
    }

    @Test
    void safeKeepsTheHigherRankAndAnyValueOverNone() {
        Input<String> provided = Input.asString("SDTMIG");
        Input<String> calculated = Input.asCalculated("ADaMIG");
        Input<String> fallback = Input.asDefault("2.0");

        assertSame(provided, Input.safe(calculated, provided));
        assertSame(calculated, Input.safe(fallback, calculated));
        assertSame(fallback, Input.safe(fallback, Input.asCalculated(null)));
        assertSame(calculated, Input.safe(calculated, Input.asCalculated("other")));
        assertSame(fallback, Input.safe(fallback, null));
    }

    @Test
    void calculatedValuesNeverReplaceProvidedOnes() {
        assertEquals("SDTMIG", Input.asString("SDTMIG").withCalculated("ADaMIG").get());
        assertEquals("ADaMIG", Input.asDefault("UNDEFINED").withCalculated("ADaMIG").get());
        assertEquals("calculated", Input.asDefault("UNDEFINED").withCalculated("ADaMIG").describe());
        assertEquals("x", Input.asCalculated("x").withDefault("y").get());
        assertEquals("y", Input.asDefault("x").withDefault("y").get());
    }
}
