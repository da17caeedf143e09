/*
 * Shows a list of TocMenuItem rows in a RecyclerView and reports taps on selectable rows to a
 * listener. setMenuItem supplies the items and the listener and then redraws the list.
 * onCreateViewHolder passes the current foreground color and listener into each new
 * MenuViewHolder, so both should be set before rows are created. onBindViewHolder stores each
 * item's type and position as tags on the row's TextView, and the holder's click handler reads
 * those tags back to decide whether to call the listener and with which position.
 */
package com.allalin.androidreader.toc;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.allalin.androidreader.R;

import java.util.ArrayList;
import java.util.List;

public class TocMenuAdapter extends RecyclerView.Adapter<TocMenuAdapter.MenuViewHolder> {
	private Context context;
	/**
	 * Defaults to 0, a fully transparent color int, until setForegroundColor is called; it is
	 * applied to the text and divider of holders created after that.
	 */
	private int foregroundColor;
    /**
     * Starts empty so getItemCount returns 0 before setMenuItem is called; the list passed later
     * is kept by reference, not copied.
     */
    private List<TocMenuItem> menuItems = new ArrayList<>();
    private MenuItemSelectedListener menuItemSelectedListener;

	public TocMenuAdapter(Context context) {
        this.context = context;
	}

    public void setForegroundColor(int foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

	/**
	 * Holders that already exist keep the listener they were built with, since each holder
	 * captures it in its constructor.
	 */
	public void setMenuItem(List<TocMenuItem> menuItems
                            , MenuItemSelectedListener menuListener) {
        this.menuItems = menuItems;
        this.menuItemSelectedListener = menuListener;
        this.notifyDataSetChanged();
	}

    @Override
    public MenuViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        MenuViewHolder menuViewHolder = new MenuViewHolder(foregroundColor
                                            , menuItemSelectedListener
                                            , LayoutInflater.from(context).inflate(R.layout.menu_pdf_toc_item_cell, parent, false));
        return menuViewHolder;
    }

    @Override
    public void onBindViewHolder(MenuViewHolder menuViewHolder, int position) {
        TocMenuItem menuItem = menuItems.get(position);
        menuViewHolder.textView.setText(menuItem.getTitle());
        // The type and position tags are what the click handler reads, so they must be rewritten
        // on every bind because holders are recycled between positions.
        menuViewHolder.textView.setTag(R.integer.TAG_TYPE_ID, menuItem.getType());
        menuViewHolder.textView.setTag(R.integer.TAG_POSITION_ID, position);
        // Each visual property is set in both branches because a recycled holder may still show
        // the previous item's state, e.g. a bold title row reused for a toc row.
        if (menuItem.getType().equals("spacer"))
            menuViewHolder.divider.setVisibility(View.INVISIBLE);
        else
            menuViewHolder.divider.setVisibility(View.VISIBLE);
        if (menuItem.getType().equals("title"))
            menuViewHolder.textView.setTypeface(null, Typeface.BOLD);
        else
            menuViewHolder.textView.setTypeface(null, Typeface.NORMAL);
        // Only viewmode rows show a checkbox, set from the item's checked state; other rows use
        // INVISIBLE, so the checkbox still takes up its space.
        if (menuItem.getType().equals("viewmode")) {
            menuViewHolder.checkBox.setVisibility(View.VISIBLE);
            menuViewHolder.checkBox.setChecked(menuItem.getChecked());
        }
        else
            menuViewHolder.checkBox.setVisibility(View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
	    return menuItems.size();
	}

    public static class MenuViewHolder extends RecyclerView.ViewHolder {
        public CheckBox checkBox;
        public RelativeLayout relLayout;
	    public TextView textView;
	    public View divider;

        public MenuViewHolder(@ColorInt int foregroundColor
                                    , MenuItemSelectedListener menuItemSelectedListener
                                    , View menuItemView) {
            super(menuItemView);
            // textView is assigned further down, but it is only read when a click happens, after
            // construction; the tags it reads come from onBindViewHolder, and the listener gets
            // the displayed title and the bound position.
            menuItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // only toc entries and view mode entries are selectable
                    if (textView.getTag(R.integer.TAG_TYPE_ID).equals("toc")
                        || textView.getTag(R.integer.TAG_TYPE_ID).equals("viewmode"))
                        menuItemSelectedListener.menuItemSelected(textView.getText().toString(), (int) textView.getTag(R.integer.TAG_POSITION_ID));
                }
            });
            textView = (TextView) menuItemView.findViewById(R.id.menuTextview);
            relLayout = (RelativeLayout) menuItemView.findViewById(R.id.menuRelativeLayout);
            divider = menuItemView.findViewById(R.id.menuDivider);
            textView.setTextColor(foregroundColor);
            checkBox = (CheckBox) menuItemView.findViewById(R.id.menuCheckbox);
            // If setting the divider color throws, the divider falls back to white.
            try {
                divider.setBackgroundColor(foregroundColor);
            } catch (Throwable throwable) {
                divider.setBackgroundColor(Color.WHITE);
            }
        }
    }
    /**
     * Receives the row title and adapter position of a tapped toc or viewmode row.
     */
    public interface MenuItemSelectedListener {
        void menuItemSelected(String item, int position);
    }
}
