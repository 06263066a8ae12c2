/*
 * Shows the device's phone contacts in a list and passes taps on to a subclass. During onInit the
 * layout is set and every phone row from the contacts provider is read into the contacts list. The
 * back button and the list are wired up after that. ContactAdapter reads that same list for its
 * row count and items, and builds each row through the overridable bindItemView. Subclasses must
 * implement onContactClick and may mark rows through setItemStatus.
 */
package com.syvovio.activity.widget.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.util.StringUtils;
import com.syvovio.common.Logger;
import com.syvovio.mhome.R;

import java.util.ArrayList;

public abstract class ContactListActivity extends DataLoadingActivity
{
    private ListView listView;
    private ActivityHeaderLayout headerLayout;

    /**
     * loadContacts reads these columns by position, so the order matters: index 0 is the name and
     * index 1 is the number.
     */
    private final String[] projection = { Phone.DISPLAY_NAME,
            Phone.NUMBER, Phone.CONTACT_ID };

    /**
     * Filled once by loadContacts and used by the adapter as its backing data, so list positions
     * equal adapter positions.
     */
    private ArrayList<ContactItem> contacts = new ArrayList<ContactItem>();

    private ContactAdapter adapter = null;

    /**
     * Creates the adapter on the first call and returns that same instance afterwards, so the list
     * view, the click handler and setItemStatus all share one adapter.
     */
    protected ContactAdapter getAdapter()
    {
        if (adapter == null)
        {
            adapter = new ContactAdapter();
        }
        return adapter;
    }

    @Override
    protected void onInit(Bundle savedInstanceState)
    {
        super.onInit(savedInstanceState);

        setContentView(R.layout.contact_activity);

        listView = (ListView) findViewById(R.id.list_contact);
        headerLayout = (ActivityHeaderLayout) findViewById(R.id.title_layt);
        headerLayout.getmTitleView().setText(R.string.txt_contact);
        // A failed load is logged rather than thrown, so the screen still opens with whatever rows
        // were added before the failure.
        try
        {
            loadContacts();
        } catch (Exception e)
        {
           Logger.logError("contacts", e);
        }

        // Runs after loading, so the adapter attached here already sees the filled list.
        bindListeners();
    }

    public class ContactItem
    {
        public ContactItem(String name, String number)
        {
            this.name = name;
            // Hyphens are stripped after formatting, so a formatted value such as "a-b-c" is
            // stored as "abc".
            this.number = StringUtils.formatPhoneNumber(number).replace("-", "");
        }

        /**
         * Starts at 0 and changes only through setItemStatus; the base row binding doesn't display
         * it.
         */
        public int status = 0;
        public String name;
        public String number;
    }

    /**
     * 加载本地通讯录
     */
    private void loadContacts() throws Exception {
        // No selection is given, so every phone row comes back, ordered by sort_key; a contact
        // with two numbers yields two items.
        Cursor cursor = getContentResolver().query(Phone.CONTENT_URI,
                projection, 
                null,
                null,
                "sort_key");
        if (cursor != null)
        {

            while (cursor.moveToNext()) {

                cursor.getString(2);
                String contactName = cursor.getString(0);
                String phoneNumber = cursor.getString(1);

                // Rows whose number is null or empty are skipped, so no item reaches the formatter
                // without a number.
                if (!TextUtils.isEmpty(phoneNumber))
                {
                    contacts.add(new ContactItem(contactName, phoneNumber));
                }
            }

            cursor.close();
        }
    }

    private void bindListeners()
    {
        headerLayout.getmBtnBack().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                    int position, long id)
            {
                // Passes both the position and the item at it, so a subclass can call
                // setItemStatus with the same position.
                onContactClick(position, getAdapter().getContact(position));
            }
        });
    }

    public class ContactAdapter extends BaseAdapter
    {

        protected ContactAdapter()
        {
        }

        @Override
        public Object getItem(int position)
        {
            return getContact(position);
        }

        @Override
        public int getCount()
        {
            return contacts != null ? contacts.size() : 0;
        }

        public ContactItem getContact(int index)
        {
            return contacts != null ? contacts.get(index) : null;
        }

        @Override
        public long getItemId(int position)
        {
            // Every row reports id 0, so clicks are resolved by position and never by id.
            return 0;
        }

        public void setItemStatus(int position, int status)
        {
            ContactItem item = contacts.get(position);
            item.status = status;
            // Redraws the visible rows so that a subclass's bindItemView can show the new status.
            adapter.notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Row building is delegated to bindItemView so subclasses can replace the row layout.
            return bindItemView(position, convertView, contacts.get(position));
        }
    }

    protected View bindItemView(int position, View convertView,
            ContactItem contact)
    {
        // A new view gets a holder stored in its tag, and a recycled view reuses that holder, so
        // view lookups are not repeated.
        ViewHolder holder = null;

        if (convertView == null)
        {
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater
                    .from(getApplicationContext());
            convertView = inflater.inflate(R.layout.item_contact_base, null);

            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.numberView = (TextView) convertView
                    .findViewById(R.id.number);
            convertView.setTag(holder);
        } else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.nameView.setText(contact.name);
        holder.numberView.setText(contact.number);
        return convertView;
    }

    /**
     * Subclasses implement this to react to a tapped row.
     */
    public abstract void onContactClick(int position, ContactItem item);

    private class ViewHolder
    {
        TextView nameView;
        TextView numberView;
    }
}
