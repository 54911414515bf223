/*
 * Robolectric tests that HelpCenterActivity lists one row per help question string and opens a
 * row's answer on tap, and that HelpContentActivity shows the first question in its first row.
 * ListView rows only exist after a layout pass, so the helper lays the list out before any row is
 * read.
 */
package com.galtenor.kxqp.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.galtenor.multiaccounts.AppTestRunner;

@RunWith(AppTestRunner.class)
public class HelpCenterActivityTest {

    private static void layout(View view) {
        // Both sizes are EXACTLY, so the list takes 480 by 1600 pixels and builds the rows that
        // fit. Without measure and layout, getChildAt(0) would return null.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 1600);
    }

    @Test
    public void listsTheHelpQuestionsAndOpensAnAnswerOnTap() {
        HelpCenterActivity activity = Robolectric.setupActivity(HelpCenterActivity.class);
        ListView list = activity.findViewById(activity.getResources().getIdentifier("lv_help", "id", activity.getPackageName()));
        int count = 0;
        // Counts question strings from ad_help_center_question1 up to the first missing number,
        // where getIdentifier returns 0; with question1 to question12 defined, the count is 12.
        while (activity.getResources().getIdentifier("ad_help_center_question" + (count + 1), "string", activity.getPackageName()) != 0) {
            count++;
        }
        assertEquals(count, list.getAdapter().getCount());

        layout(list);
        int answerId = activity.getResources().getIdentifier("tx_ask", "id", activity.getPackageName());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(answerId).getVisibility());
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The list is laid out again so the tapped row shows its new answer state.
        layout(list);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(answerId).getVisibility());
    }

    @Test
    public void theHelpContentScreenListsTheSameQuestions() {
        HelpContentActivity activity = Robolectric.setupActivity(HelpContentActivity.class);
        ListView list = activity.findViewById(activity.getResources().getIdentifier("lv_help", "id", activity.getPackageName()));
        layout(list);
        TextView question = list.getChildAt(0).findViewById(activity.getResources().getIdentifier("tx_question", "id", activity.getPackageName()));
        assertEquals(activity.getString(activity.getResources().getIdentifier("ad_help_center_question1", "string", activity.getPackageName())),
                question.getText().toString());
    }
}
