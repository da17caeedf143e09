/*
 * Shows a strip of PDF page thumbnails, each decoded from its file path on bind and labelled with
 * its entry's index. The row whose position equals currentPage is highlighted. In landscape the
 * row after it is also highlighted, except when currentPage is 0, matching a single first page
 * followed by two-page spreads. Tapping a row passes that entry's index back to the PdfActivity.
 * Both currentPage and the entry list are replaced from outside without any notify call, so the
 * caller must refresh the adapter for the change to show.
 */
package net.ralleria.roularta.rmgmagazine.ui.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.ralleria.roularta.rmgmagazine.R;
import net.ralleria.roularta.rmgmagazine.models.PdfIndexEntry;
import net.ralleria.roularta.rmgmagazine.ui.activities.PdfActivity;
import net.ralleria.roularta.rmgmagazine.utils.Utils;

public class PdfIndexAdapter extends RecyclerView.Adapter<PdfIndexAdapter.ViewHolder> {
    /**
     * The constructor replaces this empty list; getItemCount treats a null list as zero rows.
     */
    ArrayList<PdfIndexEntry> entries = new ArrayList<>();
    PdfActivity activity;
    /**
     * Compared with adapter positions, not with the index values stored in the entries.
     */
    int currentPage;

    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * Only stores the value; rows already on screen keep their old highlight until they are
     * rebound.
     */
    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public PdfIndexAdapter(ArrayList<PdfIndexEntry> entries, PdfActivity a) {
        this.entries = entries;
        activity = a;
        currentPage = 0;


    }

    public void updateDataset(ArrayList<PdfIndexEntry> newEntries) {

        // The list reference is swapped without notifying RecyclerView.
        this.entries = newEntries;
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.pdf_index_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {


        // The bind position parameter is used; the holder's own position can be NO_POSITION (-1)
        // during a pending layout, which would fail the get below.
        int adapterPostion = position;

        // Decoding runs on the calling thread for every bind, and decodeFile returns null for an
        // unreadable file, which leaves the image empty.
        Bitmap bitmap = BitmapFactory.decodeFile(entries.get(adapterPostion).getImgPath());
        holder.pdfIndexImg.setImageBitmap(bitmap);


        // Example: in landscape with currentPage 0, only position 0 is highlighted; with
        // currentPage 3, positions 3 and 4 are highlighted.
        if (Utils.isLanscape(activity)) {
            //if landscape
            //if currentpage is the first item then highlight first item only
            if (currentPage == 0 && currentPage == adapterPostion) {
                holder.pdfIndexImg.setBackground(activity.getResources().getDrawable(R.drawable.primaricolor_border));
                holder.pdfIndexLabel.setTextColor(activity.getResources().getColor(R.color.colorPrimary));

            // otherwise highlight the current page and the one next to it
            } else if (currentPage != 0 && (currentPage == adapterPostion || currentPage + 1 == adapterPostion)) {
                holder.pdfIndexImg.setBackground(activity.getResources().getDrawable(R.drawable.primaricolor_border));
                holder.pdfIndexLabel.setTextColor(activity.getResources().getColor(R.color.colorPrimary));

            } else {
                // Every branch sets both the background and the text colour, because a recycled
                // holder may still carry a highlight from another position.
                holder.pdfIndexImg.setBackground(activity.getResources().getDrawable(R.drawable.no_color_border));
                holder.pdfIndexLabel.setTextColor(Color.BLACK);

            }

        } else {
            //if portrait
            if (currentPage == adapterPostion) {
                holder.pdfIndexImg.setBackground(activity.getResources().getDrawable(R.drawable.primaricolor_border));
                holder.pdfIndexLabel.setTextColor(activity.getResources().getColor(R.color.colorPrimary));

            } else {
                holder.pdfIndexImg.setBackground(activity.getResources().getDrawable(R.drawable.no_color_border));
                holder.pdfIndexLabel.setTextColor(Color.BLACK);

            }
        }



        // The label shows the entry's own index, not its position.
        holder.pdfIndexLabel.setText(String.format("%d", entries.get(adapterPostion).getIndex()));

        // The listener is replaced on every bind; the list is read when the row is tapped, and the
        // callback receives the entry's index rather than its position.
        holder.itemLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onclickItem(entries.get(adapterPostion).getIndex());


            }
        });






    }

    @Override
    public int getItemCount() {
        if (entries == null)
            return 0;
        return entries.size();
    }


    /**
     * Holds the thumbnail, label and clickable layout of one row, looked up once per created view.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView pdfIndexImg;
        TextView pdfIndexLabel;
        LinearLayout itemLinearLayout;


        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            pdfIndexImg = itemView.findViewById(R.id.pdf_inde_img);
            pdfIndexLabel = itemView.findViewById(R.id.pdf_index_label);
            itemLinearLayout = itemView.findViewById(R.id.item_layout);

        }
    }


}
