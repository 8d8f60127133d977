/*
 * Builds the app's views in code. The colour constants are ARGB ints, and dp converts
 * density-independent sizes to pixels. The other helpers create styled TextViews, LinearLayouts,
 * buttons, chips and progress bars on GradientDrawable shapes. Larger pieces are built from
 * smaller ones: card is a column with a bordered shape, and heading and pill start from bold,
 * which starts from text. Sizes passed in are in dp, except text sizes, which TextView takes in
 * sp.
 */
package uk.fennora.tipugpu;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The look: a dark surface with an amber accent, built from hand-drawn
 * drawables rather than stock widget styles.
 */
final class Ui {
    static final int BG = 0xFF0A0C0F;
    static final int CARD = 0xFF14191F;
    static final int LINE = 0xFF242C36;
    static final int INK = 0xFFEBF0F5;
    static final int DIM = 0xFF8F9BA8;
    static final int ACCENT = 0xFFFF9347;
    static final int GOOD = 0xFF4CC986;
    static final int BAD = 0xFFF06262;
    static final int NAV = 0xFF12161B;

    /**
     * Rounds to the nearest pixel; at density 2.75, 16 dp gives 44 px.
     */
    static int dp(Context c, float d) {
        return Math.round(d * c.getResources().getDisplayMetrics().density);
    }

    /**
     * A stroke of 0 means no border, otherwise the border is 1 dp wide; the radius is in dp.
     */
    static GradientDrawable shape(Context c, int fill, int stroke, float radius) {
        var g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(dp(c, radius));
        if (stroke != 0) g.setStroke(dp(c, 1), stroke);
        return g;
    }

    static TextView text(Context c, String s, float sp, int color) {
        var t = new TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        // No extra spacing is added; each line is 1.15 times its normal height.
        t.setLineSpacing(0, 1.15f);
        return t;
    }

    static TextView bold(Context c, String s, float sp, int color) {
        var t = text(c, s, sp, color);
        t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return t;
    }

    static LinearLayout column(Context c) {
        var l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    static LinearLayout row(Context c) {
        var l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    /**
     * Full width and wrapped height, with topDp of spacing above, for stacking views in a column.
     */
    static LinearLayout.LayoutParams wide(Context c, int topDp) {
        var lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(c, topDp);
        return lp;
    }

    /** Rounded card. */
    static LinearLayout card(Context c) {
        var l = column(c);
        l.setBackground(shape(c, CARD, LINE, 20));
        l.setPadding(dp(c, 16), dp(c, 16), dp(c, 16), dp(c, 16));
        return l;
    }

    static TextView heading(Context c, String s) {
        // A section label: upper-cased, small and dim, with 0.08 em letter spacing and a small
        // inset.
        var t = bold(c, s.toUpperCase(), 12, DIM);
        t.setLetterSpacing(0.08f);
        t.setPadding(dp(c, 4), dp(c, 6), 0, 0);
        return t;
    }

    /**
     * Primary (filled amber) or quiet; pressing shows a light ripple.
     */
    static Button button(Context c, String label, boolean primary,
                         View.OnClickListener on) {
        var b = new Button(c);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(15);
        b.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        b.setTextColor(primary ? BG : INK);
        // Removes the default pressed-elevation animation, so the flat drawn background stays flat
        // when pressed.
        b.setStateListAnimator(null);
        b.setMinHeight(dp(c, 50));
        b.setPadding(dp(c, 14), 0, dp(c, 14), 0);

        GradientDrawable fill;
        if (primary) {
            // This constructor takes no radius, so the primary corner radius is set just below;
            // the quiet fill gets its radius from shape.
            fill = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFFFFA663, 0xFFF68034});
        } else {
            fill = shape(c, 0xFF1A2028, LINE, 14);
        }
        if (primary) fill.setCornerRadius(dp(c, 14));
        // With no mask layer, the ripple is clipped to the fill's rounded shape; 0x3C is the
        // ripple's alpha over white.
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x3CFFFFFF),
            fill, null));
        b.setOnClickListener(on);
        return b;
    }

    /** Small status chip: colour carries the meaning. */
    static TextView pill(Context c, String text, int color) {
        var t = bold(c, text, 12, color);
        t.setPadding(dp(c, 10), dp(c, 3), dp(c, 10), dp(c, 3));
        // Keeps the colour's RGB and replaces its alpha with 0x24, giving a faint tint of the text
        // colour; for example, ACCENT 0xFFFF9347 becomes 0x24FF9347. The zero stroke means no
        // border.
        t.setBackground(shape(c, 0x24000000 | (0xFFFFFF & color), 0, 20));
        return t;
    }

    /** Determinate progress bar in the given colour. */
    static ProgressBar bar(Context c, int percent, int color) {
        var b = new ProgressBar(c, null, android.R.attr.progressBarStyleHorizontal);
        // With a maximum of 100, the percent is used directly as the progress value; the track
        // behind it is tinted DIM.
        b.setMax(100);
        b.setProgress(percent);
        b.setProgressTintList(ColorStateList.valueOf(color));
        b.setProgressBackgroundTintList(ColorStateList.valueOf(DIM));
        return b;
    }
}
