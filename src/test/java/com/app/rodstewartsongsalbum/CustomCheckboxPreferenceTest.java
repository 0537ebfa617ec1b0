package com.app.rodstewartsongsalbum;

import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void bindingLetsTheTitleWrap() {
        Context context = RuntimeEnvironment.getApplication();
        LinearLayout row = new LinearLayout(context);
        TextView title = new TextView(context);
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        row.addView(title);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to need a second line on a narrow screen");

        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));

        assertFalse(title.isSingleLine());
    }
}
