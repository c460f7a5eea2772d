/*
 * Turns a menu item into an icon with a round count badge. update inflates the badge layout as the
 * item's action view and applies the Builder's icon, optional tint and badge colours to it. Clicks
 * on that view are forwarded to the activity's onOptionsItemSelected. getBadgeTextView then looks
 * the badge up inside that action view, so update must have run on the item first.
 */
package com.belvolix.blasttools.CustomView.BadgeTextView;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.belvolix.blasttools.R;

/**
 * 带角标的菜单项：update给菜单项设置图标和角标(BadgeTextView)，点击时和普通菜单项一样交给onOptionsItemSelected
 */
public final class MenuItemBadge {

    private MenuItemBadge() {
    }

    public static void update(final Activity activity, final MenuItem menuItem, Builder builder) {
        menuItem.setActionView(R.layout.menu_item_badge);
        View view = menuItem.getActionView();
        ImageView icon = view.findViewById(R.id.menu_badge_icon);
        icon.setImageDrawable(builder.iconDrawable);
        if (builder.iconTintColor != null) {
            // Tint is applied only when one was set; the Integer field stays null until
            // iconTintColor is called, leaving the drawable's own colours.
            icon.setColorFilter(builder.iconTintColor);
        }
        BadgeTextView badge = view.findViewById(R.id.menu_badge_text);
        GradientDrawable background = new GradientDrawable();
        // The radius is far larger than a small badge, and a rounded rectangle's corners cannot
        // exceed half its size, so the ends come out fully round, as a circle or pill.
        background.setCornerRadius(100);
        background.setColor(builder.textBackgroundColor);
        badge.setBackground(background);
        badge.setTextColor(builder.textColor);
        // An item with an action view no longer gets the normal menu click handling, so the click
        // is routed back to the activity's usual menu callback with the same item.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onOptionsItemSelected(menuItem);
            }
        });
    }

    /**
     * update之后才有
     */
    public static BadgeTextView getBadgeTextView(MenuItem menuItem) {
        return menuItem.getActionView().findViewById(R.id.menu_badge_text);
    }

    /**
     * Settings for update; the defaults are an opaque red badge background with opaque white text,
     * no icon drawable and no tint.
     */
    public static class Builder {
        private Drawable iconDrawable;
        private Integer iconTintColor;
        private int textBackgroundColor = 0xFFFF0000;
        private int textColor = 0xFFFFFFFF;

        public Builder iconDrawable(Drawable iconDrawable) {
            this.iconDrawable = iconDrawable;
            return this;
        }

        public Builder iconTintColor(int iconTintColor) {
            this.iconTintColor = iconTintColor;
            return this;
        }

        public Builder textBackgroundColor(int textBackgroundColor) {
            this.textBackgroundColor = textBackgroundColor;
            return this;
        }

        public Builder textColor(int textColor) {
            this.textColor = textColor;
            return this;
        }
    }
}
