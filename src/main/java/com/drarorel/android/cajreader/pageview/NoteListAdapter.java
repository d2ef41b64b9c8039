/*
 * Backs a list of notes: each row shows a note's type, description, page label and date, plus a
 * delete button. Pressing delete removes that note from the list given to the constructor and
 * refreshes the views. Because the reference is kept, the caller's list changes too.
 */
package com.drarorel.android.cajreader.pageview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.drarorel.android.cajreader.R;
import com.drarorel.android.cajreader.note.NoteObject;

import java.util.List;

public class NoteListAdapter extends BaseAdapter {

    Context context;
    LayoutInflater inflater;
    List<NoteObject> notes;

    public NoteListAdapter(Context context, List<NoteObject> notes) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.notes = notes;
    }

    /**
     * Removes the note from the backing list and notifies observers so rows rebind. Every later
     * note's position shifts down by one.
     */
    private void removeNote(int position) {
        notes.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return notes.size();
    }

    @Override
    public Object getItem(int position) {
        return notes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids change after a deletion.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        NoteViewHolder holder;
        // A new row is inflated only when no recycled view is offered; its child views are cached
        // in a holder kept as the view's tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.notelist_row, null);
            holder = new NoteViewHolder();
            holder.typeText = (TextView) convertView.findViewById(R.id.note_type);
            holder.descText = (TextView) convertView.findViewById(R.id.note_desc);
            holder.pageText = (TextView) convertView.findViewById(R.id.note_page);
            holder.dateText = (TextView) convertView.findViewById(R.id.note_date);
            holder.deleteButton = (Button) convertView.findViewById(R.id.btn_delete);
            convertView.setTag(holder);

        } else {
            holder = (NoteViewHolder) convertView.getTag();
        }
        // The background is reapplied on every bind, because a recycled row may be reused here.
        convertView.setBackgroundColor(0xFFEBEFF2);
        NoteObject note = notes.get(position);

        holder.descText.setText(note.desc);
        // The page label comes from a format string resource filled with note.page.
        holder.pageText.setText(String.format(
                context.getResources().getString(
                        R.string.text_search_result_page), note.page));
        holder.dateText.setText(note.date);
        holder.typeText.setText(context.getResources().getString(note.getTypeStringResId()));
        // The position is stored on the button at bind time, so a recycled row deletes the note it
        // currently shows.
        holder.deleteButton.setTag(position);

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener reads the position from the tag rather than from the getView
                // argument.
                Integer pos = (Integer) v.getTag();
                removeNote(pos);
            }
        });
        return convertView;
    }

    private class NoteViewHolder {
        TextView descText;
        TextView pageText;
        TextView dateText;
        TextView typeText;
        Button deleteButton;
    }
}
