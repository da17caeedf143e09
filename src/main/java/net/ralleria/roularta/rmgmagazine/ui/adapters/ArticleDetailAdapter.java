/*
 * Flattens a two-level table of contents into one list of rows sorted by page number, for a
 * sticky-header list. The constructor walks each level-1 group and adds its own articles as level
 * "1" rows. It then adds the articles of each level-2 subgroup as level "2" rows, each tagged with
 * a letter-prefixed group name. The flat list is sorted by page, and getHeaderId groups
 * neighbouring rows of equal page under one header. getView and getHeaderView read only from that
 * sorted list.
 */
package net.ralleria.roularta.rmgmagazine.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.ralleria.roularta.rmgmagazine.R;
import net.ralleria.roularta.rmgmagazine.models.ArticleDetailEntry;
import net.ralleria.roularta.rmgmagazine.models.SummaryAllEntry;
import net.ralleria.roularta.rmgmagazine.models.SummaryEntryGroup1;
import net.ralleria.roularta.rmgmagazine.models.SummaryEntryGroup2;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ArticleDetailAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    ArrayList<ArticleDetailEntry> articleDetailLevel1;
    private LayoutInflater inflater;
    ArrayList<SummaryEntryGroup2> summaryEntryGroup2;
    ArrayList<SummaryEntryGroup1> summaryEntry;
    SummaryEntryGroup1 entryGroup1;
    ArrayList<SummaryAllEntry> allEntry;
    SummaryEntryGroup2 entryGroup2;
    String nameLevel;
    String nameLevel1;
    String nameHeaderMain="";
    int itemClick=0;
    /**
     * Orders rows by their page, parsed as an integer, in ascending order. A page string that is
     * not a whole number makes Integer.valueOf throw while sorting.
     */
    public Comparator<SummaryAllEntry> dateComparator = new Comparator<SummaryAllEntry>() {

        @Override
        public int compare(SummaryAllEntry lhs, SummaryAllEntry rhs) {
            Integer dateA = Integer.valueOf(lhs.getArticleDetail().getPagina());
            Integer dateB = Integer.valueOf(rhs.getArticleDetail().getPagina());
            if (dateA > dateB)
                return 1;
            else if (dateA < dateB)
                return -1;
            else
                return 0;
        }

    };
    private Context mContext;

    /**
     * A null group list yields an empty adapter. The fields used during the walk (entryGroup1,
     * nameLevel, nameLevel1, articleDetailLevel1, summaryEntryGroup2) are left holding the values
     * of the last group seen.
     */
    public ArticleDetailAdapter(Context context, ArrayList<SummaryEntryGroup1> summaryEntry) {
        inflater = LayoutInflater.from(context);
        this.summaryEntry = summaryEntry;
        this.mContext = context;
        allEntry= new ArrayList<>();
        if (null != summaryEntry){
            for (int i = 0; i < summaryEntry.size(); i++) {
                entryGroup1=summaryEntry.get(i);// get lv1
                nameLevel = entryGroup1.getNameLevel1();
                articleDetailLevel1 = entryGroup1.getArticleDetailLevel1();

                if(articleDetailLevel1!=null&&!articleDetailLevel1.isEmpty()){
                    for(int k= 0; k < articleDetailLevel1.size(); k++){
                        ArticleDetailEntry articleDetail=articleDetailLevel1.get(k);  //get articleDetail lv1
                        SummaryAllEntry entryAll=new SummaryAllEntry();
                        entryAll.setLevel("1");
                        // The prefix letter comes from the group index, with 65 being 'A'. Index 0
                        // with name "News" gives "ANews", and index 2 gives "C" plus the name.
                        // Level-2 rows reuse their parent's prefixed name.
                        entryAll.setNamelevel1((char)(i+65)+ nameLevel);
                        entryAll.setArticleDetail(articleDetail);
                        allEntry.add(entryAll);
                    }
                }

                summaryEntryGroup2 = entryGroup1.getSummaryEntryGroup2();
                if(summaryEntryGroup2!=null&&!summaryEntryGroup2.isEmpty()){
                    Log.d("xx", "summaryEntryGroup2=="+summaryEntryGroup2.size());
                    for(int j= 0;j<summaryEntryGroup2.size();j++){
                        nameLevel1=summaryEntryGroup2.get(j).getNameLevlel2();
                        ArrayList<ArticleDetailEntry>articleDetail2= summaryEntryGroup2.get(j).getArticleDetail();
                        if(articleDetail2!=null&&!articleDetail2.isEmpty()){
                            for(int n= 0;n<articleDetail2.size();n++){
                                ArticleDetailEntry articleDetail=articleDetail2.get(n);  //get articleDetail lv2
                                SummaryAllEntry entryAll=new SummaryAllEntry();
                                entryAll.setLevel("2");
                                entryAll.setNamelevel1((char)(i+65)+ nameLevel);
                                // nameHeaderMain is a field kept across all groups, so a level-2
                                // name is stored only on the first row of a run with that name;
                                // later rows leave namelevel2 unset. For example, subgroup "Sport"
                                // with three articles sets the name on the first row only. Because
                                // the field starts as "", a subgroup named "" never sets it. The
                                // sort that follows may also move the marked row away from the
                                // front of its run.
                                if(!nameHeaderMain.equals(nameLevel1)){

                                    nameHeaderMain=nameLevel1;
                                    entryAll.setNamelevel2(nameHeaderMain);
                                }
                                entryAll.setArticleDetail(articleDetail);
                                allEntry.add(entryAll);
                            }

                        }
                    }
                }

            }
        }
        // Collections.sort is stable, so rows with the same page keep their build order. Within a
        // page, earlier groups come first, and a group's level-1 articles come before its level-2
        // ones.
        allEntry=sortByPage(allEntry);
        Log.d("xx", "size hashmap=="+allEntry.size());
    }
    public ArrayList<SummaryAllEntry>getAllDataSumary(){

        // Returns the adapter's own list, not a copy, so changes the caller makes show up in the
        // adapter.
        return allEntry!=null?allEntry:null;
    }
    @Override
    public int getCount() {
        return allEntry.size();
    }

    @Override
    public Object getItem(int position) {
        return allEntry.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        // Holder pattern: a new row view is inflated and its child views are cached in its tag; a
        // recycled view reuses the cached holder.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater
                    .inflate(R.layout.list_item_reader_layout, parent, false);
            holder.text = (TextView) convertView.findViewById(R.id.text);
            holder.textLevel2 = (TextView) convertView.findViewById(R.id.textHeaderLv2);
            holder.textDes = (TextView) convertView.findViewById(R.id.textDes);
            holder.layoutItem = (LinearLayout) convertView.findViewById(R.id.list_item);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ArticleDetailEntry articleDetailEntry=allEntry.get(position).getArticleDetail();
        // State is reset on every bind because a recycled view may come from any earlier row. The
        // level-2 text is hidden on every row.
        holder.textLevel2.setVisibility(View.GONE);
        holder.layoutItem.setBackgroundColor(mContext.getResources().getColor(R.color.colorPrimary));
        // An empty title clears the text left from a recycled view.
        if(!articleDetailEntry.getTitel().equals("")) {
            holder.text.setText(articleDetailEntry.getTitel());
            holder.text.setTextColor(Color.WHITE);
        }else{
            holder.text.setText("");
        }

        // An empty introduction hides the description, so the row collapses to its title.
        if(!articleDetailEntry.getInleiding().equals("")){
            holder.textDes.setVisibility(View.VISIBLE);
            holder.textDes.setText(articleDetailEntry.getInleiding());
            holder.textDes.setTextColor(Color.WHITE);
        }else{
            holder.textDes.setVisibility(View.GONE);
        }

        return convertView;
    }
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.header_text, parent, false);
            holder.text = (TextView) convertView.findViewById(R.id.text);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        // header text is the page number of the article
        String headerText = allEntry.get(position).getArticleDetail().getPagina();
        // The header shows the page label string directly followed by the raw page value, for
        // example the label plus "12".
        holder.text.setText(String.format("%s%s", mContext.getString(R.string.page), headerText));
        return convertView;
    }

    /**
     * Rows with equal page values get the same id. Because the rows are sorted by page, those rows
     * sit next to each other and share one sticky header. A non-numeric page makes Long.valueOf
     * throw.
     */
    @Override
    public long getHeaderId(int position) {
        // headers are grouped by page number
        return Long.valueOf(allEntry.get(position).getArticleDetail().getPagina());
    }

    class HeaderViewHolder {
        TextView text;
    }

    class ViewHolder {
        TextView text;
        TextView textDes;
        TextView textLevel2;
        LinearLayout layoutItem;
    }
    /**
     * Sorts in place and returns the same list; a null list passes through as null.
     */
    public ArrayList<SummaryAllEntry> sortByPage(ArrayList< SummaryAllEntry> list) {
        if(list!=null) {
            Collections.sort(list, dateComparator);
            return list;
        }else return null;
    }
    /**
     * Stores a clicked item id that getItemClick returns; nothing else in this class reads it.
     */
    public void setItemIDClick(int itemID){
        this.itemClick=itemID;
    }
    protected int getItemClick(){
        return itemClick;
    }
}
