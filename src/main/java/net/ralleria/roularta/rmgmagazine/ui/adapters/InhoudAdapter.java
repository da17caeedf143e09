/*
 * Shows issue content rows, each with an optional section name, article title and introduction.
 * For each position it inflates or reuses a row view and hides all three text views. It then shows
 * only those whose value is not null.
 */
package net.ralleria.roularta.rmgmagazine.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.ralleria.roularta.rmgmagazine.R;
import net.ralleria.roularta.rmgmagazine.models.IssueContentProvider;

public class InhoudAdapter extends ArrayAdapter<IssueContentProvider> {

    public InhoudAdapter(Context context, ArrayList<IssueContentProvider> issueContentProviderList) {
        // Resource id 0 is passed because getView inflates its own layout instead of using
        // ArrayAdapter's default view.
        super(context, 0, issueContentProviderList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        IssueContentProvider issueContentProvider = getItem(position);

        // Recycled rows skip inflation, but the child views are looked up again on every bind
        // because there is no holder cache.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.home_inhoud_adapter, parent, false);
        }

        TextView rubrieknameTextview = (TextView) convertView.findViewById(R.id.inhoud_rubriek_name);
        TextView articleTitleTextView = (TextView) convertView.findViewById(R.id.inhoud_article_title);
        TextView articleContentTextView = (TextView) convertView.findViewById(R.id.inhoud_article_content);

        // Hiding everything first keeps a recycled row from showing fields of the item it held
        // before.
        rubrieknameTextview.setVisibility(View.GONE);
        articleTitleTextView.setVisibility(View.GONE);
        articleContentTextView.setVisibility(View.GONE);

        String rubriekName = issueContentProvider.getRubriekName();
        String articleTitle = issueContentProvider.getArticleTitle();
        String articleIntroduction = issueContentProvider.getArticleIntroduction();

        // Only null hides a field; an empty string still makes the view visible, with no text.
        if (rubriekName != null) {
            rubrieknameTextview.setVisibility(View.VISIBLE);
            rubrieknameTextview.setText(rubriekName);
        }

        if (articleTitle != null) {
            articleTitleTextView.setVisibility(View.VISIBLE);
            articleTitleTextView.setText(articleTitle);
        }

        if (articleIntroduction != null) {
            articleContentTextView.setVisibility(View.VISIBLE);
            articleContentTextView.setText(articleIntroduction);
        }

        return convertView;
    }


}
