/*
 * Checkbox preference that works like the standard one, except that each time its row is bound,
 * the title text view is allowed to wrap onto several lines.
 */
package com.brivoro.KotakBandmp3Offline;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Allows a multi-line title to display properly
 */
public class CustomCheckboxPreference extends android.support.v7.preference.CheckBoxPreference
{
    public CustomCheckboxPreference(Context context)
    {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context , attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override public final void onBindViewHolder(PreferenceViewHolder holder)
    {
        super.onBindViewHolder(holder);
        // The title is found by the platform title id; if the bound layout has no such view, the
        // lookup gives null and the row stays as the base class bound it.
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        if (title != null)
        {
            title.setSingleLine(false);
        }
    }
}
