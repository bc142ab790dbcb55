/*
 * Lists contacts with name, number and a CheckBox, keeping each selection on the Contact object
 * itself rather than in the adapter. bindContact copies the Contact's selected flag into the
 * checkbox and then attaches a listener that writes later changes back to that same Contact.
 * Callers read the selections by scanning the list they passed in, which the adapter holds by
 * reference. A null list shows no rows.
 */
package com.priravo.preventfraud.callIntercept.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.priravo.preventfraud.R;
import com.priravo.preventfraud.callIntercept.model.ContactInfo;

import java.util.List;

/**
 * 说明：拦截联系人适配器
 */

public class InterceptContactAdapter extends RecyclerView.Adapter<InterceptContactAdapter.ContactHolder> {

    private List<Contact> contacts;
    private LayoutInflater inflater;

    public InterceptContactAdapter(List<Contact> contacts, Context context) {
        this.contacts = contacts;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public ContactHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateItem(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ContactHolder holder, int position) {
        bindContact(holder, position);
    }

    public ContactHolder inflateItem(ViewGroup parent, int viewType) {
        return new ContactHolder(inflater.inflate(R.layout.item_intercept_contact, parent, false));
    }

    /**
     * The listener captures the Contact object, not the position, so a tap always updates the
     * contact that was bound into this holder.
     */
    public void bindContact(ContactHolder holder, int position) {
        final Contact contact = contacts.get(position);
        holder.nameView.setText(contact.getName());
        holder.numberView.setText(contact.getNumber());
        // 复用的条目先去掉旧监听，避免setChecked改动旧联系人
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(contact.getSelected());
        holder.checkBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Writes straight into the element of the shared list, so the caller sees
                        // the change without any callback.
                        contact.setSelected(isChecked);
                    }
                });
    }

    @Override
    public int getItemCount() {
        return contacts == null ? 0 : contacts.size();
    }

    class ContactHolder extends RecyclerView.ViewHolder {

        TextView nameView, numberView;
        CheckBox checkBox;

        public ContactHolder(View convertView) {
            super(convertView);
            nameView = (TextView) convertView
                    .findViewById(R.id.item_interceptContact_name);
            numberView = (TextView) convertView
                    .findViewById(R.id.item_interceptContact_number);
            checkBox = (CheckBox) convertView
                    .findViewById(R.id.item_interceptContact_check);
        }
    }

    /**
     * Adds a selection flag to ContactInfo that starts false, so a newly created contact shows
     * unchecked until setSelected(true) is called.
     */
    public static class Contact extends ContactInfo {

        private boolean selected = false;

        public boolean getSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        /**
         * Copies only number and name; the selected flag keeps its current value, which is false
         * on a fresh instance.
         */
        public void copyFrom(ContactInfo that) {
            this.setNumber(that.getNumber());
            this.setName(that.getName());
        }
    }
}
