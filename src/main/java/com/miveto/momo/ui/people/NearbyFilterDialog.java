/*
 * Builds and shows a centred dialog for editing a nearby-people filter, with gender and
 * last-active choices as rows of tappable text and age and distance as range seek bars. Every
 * control writes its value straight into the NearbyFilter given to the constructor, and each row
 * group is first highlighted to match that filter's current values. Done dismisses and passes the
 * same filter object to the listener's onFiltered. Cancel dismisses and calls onDismiss, and any
 * edits already made stay in the filter. NearbyFilter holds the option tables, the bounds and the
 * text forms of the age and distance ranges.
 */
package com.miveto.momo.ui.people;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.miveto.momo.R;
import com.miveto.momo.ui.widget.RangeSeekBar;
import com.miveto.momo.utils.ScreenUtil;

public class NearbyFilterDialog
{
    private FilterActionListener listener;
    /**
     * The constructor resolves these once, and selectItem uses them to mark the chosen row and
     * reset the rest.
     */
    private int colorSelected;
    private int colorNormal;
    private Drawable bgSelected;
    private Context context;
    private NearbyFilter filter;

    /**
     * Highlights the row at index and clears every other row in the same group. An index outside
     * the array, such as -1 or 3 for the three gender rows, returns early and leaves all rows as
     * they were.
     */
    private void selectItem(TextView[] items, int index)
    {
        if (index < 0 || index > items.length - 1)
        {
            return;
        }

        for (int i = 0; i < items.length; i++)
        {
            TextView item = items[i];

            if (i == index)
            {
                item.setBackground(bgSelected);
                item.setTextColor(colorSelected);
            }
            else
            {
                item.setBackground(null);
                item.setTextColor(colorNormal);
            }
        }
    }

    public NearbyFilterDialog(Context ctx, NearbyFilter f, FilterActionListener listener)
    {
        context = ctx;
        filter = f;
        this.listener = listener;

        colorSelected = ContextCompat.getColor(ctx, R.color.main);
        colorNormal = ContextCompat.getColor(ctx, R.color.text_normal);
        bgSelected = ContextCompat.getDrawable(ctx, R.drawable.tag_background_corner);
    }

    public void show()
    {
        // The AlertDialog sets up its own content when it is first shown, so the inflated layout
        // is put on the window only after show().
        final AlertDialog dialog = new AlertDialog.Builder(context, R.style.EmptyDialog).create();
        dialog.show();
        // Back presses and outside taps do not close the dialog, so it ends only through Done or
        // Cancel, and each of those reaches the listener.
        dialog.setCancelable(false);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.nearby_dialog_filter, null);
        dialog.getWindow().setContentView(view);

        //settings
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);

        WindowManager.LayoutParams lp = window.getAttributes();
        int dw = ScreenUtil.screenWidthPixels(context);
        // With a 1080 px wide screen this gives 1026 px, narrower than full width.
        lp.width = (int) (0.95 * dw);
        window.setAttributes(lp);

        final TextView[] tvGenders = {
                (TextView) view.findViewById(R.id.tv_gender_all),
                (TextView) view.findViewById(R.id.tv_gender_male),
                (TextView) view.findViewById(R.id.tv_gender_female)
        };

        // Row i writes genderData[i], so the order of tvGenders must match the order of
        // genderData.
        for (int i = 0; i < tvGenders.length; i++)
        {
            final int index = i;
            tvGenders[i].setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    selectItem(tvGenders, index);
                    filter.gender = NearbyFilter.genderData[index];
                }
            });
        }

        // If filter.gender is not one of the genderData values, no gender row starts highlighted.
        for (int i = 0; i < NearbyFilter.genderData.length; i++)
        {
            if (NearbyFilter.genderData[i] == filter.gender)
            {
                selectItem(tvGenders, i);
            }
        }

        // A non-positive activeAt hides the whole section, but its rows below are still found and
        // wired, so the layout must still contain them.
        if (filter.activeAt <= 0)
        {
            view.findViewById(R.id.layout_active).setVisibility(View.GONE);
        }

        final TextView[] tvActives = {
                (TextView) view.findViewById(R.id.tv_active_one),
                (TextView) view.findViewById(R.id.tv_active_two),
                (TextView) view.findViewById(R.id.tv_active_three),
                (TextView) view.findViewById(R.id.tv_active_four)
        };

        // Each of the four rows maps to the activeAtData entry at the same index.
        for (int i = 0; i < tvActives.length; i++)
        {
            final int index = i;
            tvActives[i].setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    selectItem(tvActives, index);
                    filter.activeAt = NearbyFilter.activeAtData[index];
                }
            });
        }

        for (int i = 0; i < NearbyFilter.activeAtData.length; i++)
        {
            if (NearbyFilter.activeAtData[i] == filter.activeAt)
            {
                selectItem(tvActives, i);
            }
        }

        //age
        final TextView tv_age_range = (TextView) view.findViewById(R.id.tv_age_range);
        RangeSeekBar seekBar = (RangeSeekBar) view.findViewById(R.id.rangeSeekBarAge);
        seekBar.setRules((float) NearbyFilter.ageMin, (float) NearbyFilter.ageMax);
        seekBar.setOnRangeChangedListener(new RangeSeekBar.OnRangeChangedListener()
        {
            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue)
            {
                // The casts truncate, so a thumb at 25.7 stores 25.
                filter.ageFrom = (int) leftValue;
                filter.ageTo = (int) rightValue;
                String s = "(" + filter.ageString("不限") + ")";
                tv_age_range.setText(s);
            }
        });
        // The label is set directly after setValue so it shows the starting range whether or not
        // setValue notifies the listener.
        seekBar.setValue((float) filter.ageFrom, (float) filter.ageTo);
        tv_age_range.setText("(" + filter.ageString("不限") + ")");

        //distance
        final TextView tv_distance_range = (TextView) view.findViewById(R.id.tv_distance_range);
        RangeSeekBar distanceSeekBar = (RangeSeekBar) view.findViewById(R.id.rangeSeekBarDistance);
        // Only the right thumb is shown, and its value is the whole distance limit, so leftValue
        // is ignored in the callback.
        distanceSeekBar.setLeftVisi(false);
        distanceSeekBar.setRules(0, (float) NearbyFilter.distanceMax);
        distanceSeekBar.setOnRangeChangedListener(new RangeSeekBar.OnRangeChangedListener()
        {
            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue)
            {
                filter.distance = (int) rightValue;
                tv_distance_range.setText(filter.distanceString("99+km"));
            }
        });
        distanceSeekBar.setValue(0, (float) filter.distance);
        tv_distance_range.setText(filter.distanceString("99+km"));

        View tv_done = view.findViewById(R.id.tv_done);
        View tv_cancel = view.findViewById(R.id.tv_cancel);
        tv_done.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The dialog is dismissed before the callback, so the listener sees it already
                // closed.
                dialog.dismiss();
                if (listener != null)
                {
                    listener.onFiltered(filter);
                }
            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
                if (listener != null)
                {
                    listener.onDismiss();
                }
            }
        });
    }

    public interface FilterActionListener
    {
        void onFiltered(NearbyFilter filter);

        void onDismiss();
    }

    /**
     * The static arrays and bounds are shared by every instance. A fresh instance starts at the
     * widest setting in each field.
     */
    public static class NearbyFilter
    {
        //gender
        public static int[] genderData = new int[]{
                0, 1, 2
        };
        //active at
        public static long[] activeAtData = new long[]{
                15 * 60, 60 * 60, 24 * 60 * 60, 24 * 60 * 60 * 3
        };

        public static int ageMin = 0;
        public static int ageMax = 40;
        public static int distanceMax = 100;

        public int gender = 0;
        /**
         * This equals the last activeAtData entry, so the fourth active row starts highlighted.
         */
        public long activeAt = 24 * 60 * 60 * 3;
        /**
         * When a range sits at its bounds, the text methods below show the caller's label instead
         * of numbers.
         */
        public int ageFrom = ageMin;
        public int ageTo = ageMax;
        public int distance = distanceMax;

        /**
         * If both ends are at their bounds (0 and 40), the label is returned. If ageFrom is 18 and
         * ageTo is 40, it returns "18-40+". If the range is 18 to 30, it returns "18-30".
         */
        public String ageString(String unlimitString)
        {
            String ageRange = unlimitString;
            if (ageFrom != ageMin || ageTo != ageMax)
            {
                if (ageTo == ageMax)
                {
                    ageRange = ageFrom + "-" + ageTo + "+";
                }
                else
                {
                    ageRange = ageFrom + "-" + ageTo;
                }
            }
            return ageRange;
        }

        /**
         * The default of 100 returns the label, and a distance of 25 returns "25km".
         */
        public String distanceString(String unlimitString)
        {
            String distanceRange = unlimitString;
            if (distance != distanceMax)
            {
                distanceRange = distance + "km";
            }
            return distanceRange;
        }
    }
}
