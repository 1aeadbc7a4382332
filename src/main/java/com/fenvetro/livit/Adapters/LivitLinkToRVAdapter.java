/*
 * Shows a list of LivitLink items as cards in a RecyclerView, in one of two modes fixed at
 * construction. In the default mode a card tap opens TermsActivity with the link's url and text.
 * In saved mode a tap toggles the link's selected flag and its check mark, and the delete button
 * or a confirmed long press removes the link. The adapter holds the caller's list and removes from
 * it in place, so the caller sees the shorter list while the position notifications keep the
 * RecyclerView in step with it.
 */
package com.fenvetro.livit.Adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvetro.livit.LivitPlatform.LivitLink;
import com.fenvetro.livit.R;
import com.fenvetro.livit.activities.TermsActivity;

import java.util.List;

public class LivitLinkToRVAdapter extends RecyclerView.Adapter<LivitLinkToRVAdapter.LinkViewHolder> {

    /**
     * Held by reference, so removals made in saved mode change the caller's list.
     */
    List<LivitLink> links;
    private Activity activity;
    /**
     * False unless the three-argument constructor sets it, so the two-argument constructor gives
     * the default browsing mode.
     */
    private boolean savedMode;

    public LivitLinkToRVAdapter(Activity act, List<LivitLink> links) {
        this.activity = act;
        this.links = links;
    }

    public LivitLinkToRVAdapter(Activity act, List<LivitLink> links, boolean mode) {
        this.activity = act;
        this.links = links;
        this.savedMode = mode;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public static class LinkViewHolder extends RecyclerView.ViewHolder {
        CardView cv;
        TextView link_name;
        TextView link_url;
        ImageView link_action;
        View link_layout;
        Button button_delete;

        LinkViewHolder(View itemView) {
            super(itemView);

            cv = (CardView) itemView.findViewById(R.id.link_cv);
            link_name = (TextView) itemView.findViewById(R.id.link_name);
            link_url = (TextView) itemView.findViewById(R.id.link_url);
            link_action = (ImageView) itemView.findViewById(R.id.link_action);
            link_layout = itemView.findViewById(R.id.link_layout);
            button_delete = (Button) itemView.findViewById(R.id.button_delete);
        }
    }

    @Override
    public LivitLinkToRVAdapter.LinkViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {

        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_link, viewGroup, false);

        return new LivitLinkToRVAdapter.LinkViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final LivitLinkToRVAdapter.LinkViewHolder linkViewHolder, int position) {
        // The listeners below capture this link object, not the position, so they act on the link
        // that was bound even after the list shifts.
        final LivitLink link = links.get(position);

        linkViewHolder.link_name.setText(link.text);
        linkViewHolder.link_url.setText(link.url);

        // Only this mode wires a card tap to an activity. The delete button and link_action are
        // not touched in this mode.
        if (!savedMode) {
            linkViewHolder.cv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The url is sent under the extra key "mode" and the text under "title".
                    Intent termsActivity = new Intent(activity, TermsActivity.class);
                    termsActivity.putExtra("mode", link.url);
                    termsActivity.putExtra("title", link.text);
                    activity.startActivity(termsActivity);
                }
            });
        }

        // The icon is set both ways on every bind, because a recycled holder may still show the
        // check from another link.
        if (savedMode) {
            if (link.selected)
                linkViewHolder.link_action.setImageResource(R.drawable.ic_check);
            else
                linkViewHolder.link_action.setImageDrawable(null);

            linkViewHolder.cv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flips the flag on the shared link object, then rebinds only this row so the
                    // icon above is redrawn. For example, an unselected link becomes selected and
                    // gets the check.
                    link.selected = !link.selected;
                    notifyItemChanged(linkViewHolder.getAdapterPosition());
                }
            });

            linkViewHolder.button_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removes by object rather than index, so the bound link is removed even if
                    // positions shifted after binding. The position is read first: after
                    // notifyItemRemoved the holder has none.
                    int position = linkViewHolder.getAdapterPosition();
                    links.remove(link);
                    notifyItemRemoved(position);
                    // Rebinds the rows from the removed position onward so that their positions
                    // are current. For example, removing index 1 of five items leaves four, and
                    // rebinding starts from index 1.
                    notifyItemRangeChanged(position, getItemCount());
                }
            });

            linkViewHolder.cv.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("Confirm");
                    builder.setMessage("Do you want to delete this link?\nYou cannot undo this action!");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // The position is read when OK is tapped, not at the long press, so it
                            // matches the list at the moment of removal.
                            int position = linkViewHolder.getAdapterPosition();
                            links.remove(link);
                            notifyItemRemoved(position);
                            notifyItemRangeChanged(position, getItemCount());
                        }
                    });

                    builder.setNegativeButton("CANCEL", null);
                    AlertDialog alert = builder.create();

                    // The dialog is shown only while the activity is not finishing. Otherwise the
                    // long press has no visible effect.
                    if(!activity.isFinishing()) {
                        alert.show();
                    }

                    // Returning true consumes the long press, so the card's click listener does
                    // not also toggle the selection.
                    return true;
                }
            });
        }
    }

    @Override
    public int getItemCount() {

        return links.size();
    }

}
