/*
 * Shows PdfMenuItem rows in a RecyclerView and reports clicks on them to a
 * MenuItemSelectedListener. setMenuItem swaps in the row list and listener, and each row's type
 * string decides its divider, bold text and checkbox. Binding stores the type and position as tags
 * on the row's text view. The click handler, made once per holder, reads those tags back, so it
 * acts on whichever row is currently bound.
 */
package com.allalin.androidreader.pdf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.allalin.androidreader.R;

import java.util.ArrayList;
import java.util.List;

public class PdfMenuAdapter extends RecyclerView.Adapter<PdfMenuAdapter.MenuViewHolder> {
    private MenuItemSelectedListener menuItemSelectedListener;
    /**
     * Starts empty so getItemCount returns 0 before setMenuItem is called.
     */
    private List<PdfMenuItem> menuItems = new ArrayList<>();
    private Context context;
    private int foregroundColor;

    public PdfMenuAdapter(Context context) {
        this.context = context;
    }

    public void setForegroundColor(int foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    /**
     * Keeps the caller's list itself and redraws all rows; holders capture the listener when they
     * are created.
     */
    public void setMenuItem(List<PdfMenuItem> menuItems, MenuItemSelectedListener listener) {
        this.menuItems = menuItems;
        menuItemSelectedListener = listener;
        notifyDataSetChanged();
    }

    @Override
    public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View item = inflater.inflate(R.layout.menu_pdf_toc_item_cell, parent, false);
        // Each holder captures the current color and listener at creation, so setForegroundColor
        // and setMenuItem should come before rows first appear.
        return new MenuViewHolder(foregroundColor, menuItemSelectedListener, item);
    }

    @Override
    public void onBindViewHolder(MenuViewHolder holder, int position) {
        PdfMenuItem menuItem = menuItems.get(position);
        holder.textView.setText(menuItem.getTitle());
        holder.textView.setTag(R.integer.TAG_TYPE_ID, menuItem.getType());
        holder.textView.setTag(R.integer.TAG_POSITION_ID, position);
        // A "spacer" row hides its divider, a "title" row is bold, and only "viewmode" rows show a
        // checkbox with the item's checked state; each branch resets the opposite state because
        // holders are reused.
        if (menuItem.getType().equals("spacer"))
            holder.divider.setVisibility(View.INVISIBLE);
        else
            holder.divider.setVisibility(View.VISIBLE);
        if (menuItem.getType().equals("title"))
            holder.textView.setTypeface(null, Typeface.BOLD);
        else
            holder.textView.setTypeface(null, Typeface.NORMAL);

        if (menuItem.getType().equals("viewmode")) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(menuItem.getChecked());
        } else {
            holder.checkBox.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return menuItems.size();
    }

    public static class MenuViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;
        public RelativeLayout relLayout;
        public View divider;
        public CheckBox checkBox;

        public MenuViewHolder(int foregroundColor, final MenuItemSelectedListener menuItemSelectedListener, View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only "toc" and "viewmode" rows report clicks, passing the shown title and
                    // the bound position; "spacer" and "title" rows ignore them.
                    if (textView.getTag(R.integer.TAG_TYPE_ID).equals("toc") || textView.getTag(R.integer.TAG_TYPE_ID).equals("viewmode")) {
                        menuItemSelectedListener.menuItemSelected(textView.getText().toString(), (int) textView.getTag(R.integer.TAG_POSITION_ID));
                    }
                }
            });

            textView = (TextView) itemView.findViewById(R.id.menuTextview);
            relLayout = (RelativeLayout) itemView.findViewById(R.id.menuRelativeLayout);
            divider = itemView.findViewById(R.id.menuDivider);
            textView.setTextColor(foregroundColor);
            checkBox = (CheckBox) itemView.findViewById(R.id.menuCheckbox);

            // If setting the divider color throws, the divider is made white instead.
            try {
                divider.setBackgroundColor(foregroundColor);
            } catch (Throwable throwable) {
                divider.setBackgroundColor(Color.WHITE);
            }
        }
    }

    public interface MenuItemSelectedListener {
        void menuItemSelected(String menuTitle, int menuIdentifier);
    }
}
