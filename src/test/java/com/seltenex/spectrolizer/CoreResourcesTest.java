/*
 * Pins two string resources that other code depends on.
 */
package com.seltenex.spectrolizer;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.res.StringIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreResourcesTest {
    @Test
    public void thePriceTextKeepsTheNumberReviewPromptReadsItBy() {
        Context context = RuntimeEnvironment.getApplication();
        // The literal id must resolve to the same text as the generated constant, so renumbered
        // resources fail here.
        assertEquals(context.getString(R.string.core_price_text), context.getString(2131951652));
        // The format fills in the title and the minute count in that order.
        assertEquals("Banner removal activated for 3 min.",
                String.format(context.getString(StringIds.offerActivatedFormat), context.getString(StringIds.removeBannersTitle), 3));
    }
}
