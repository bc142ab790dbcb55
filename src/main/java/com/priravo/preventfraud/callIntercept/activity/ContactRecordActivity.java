/*
 * Lists the system contacts so the user can pick one to add. Unlike the call log screen it loads
 * everything in one pass. initRecyclerView starts a single RecordQueryTask, loadNextPage fetches
 * all contacts from ContactInterceptStore at once, and load-more is reported as disabled. For that
 * reason loadMore does nothing and no page index is kept.
 */
package com.priravo.preventfraud.callIntercept.activity;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.priravo.preventfraud.callIntercept.ContactInterceptStore;
import com.priravo.preventfraud.callIntercept.RecordQueryTask;
import com.priravo.preventfraud.callIntercept.adapter.SysRecordAdapter;
import com.priravo.preventfraud.callIntercept.model.ContactInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 从系统联系人列表添加
 */
public class ContactRecordActivity extends SysRecordActivity<ContactInfo>
{
    private ContactInterceptStore contactRepository;

    @Override
    protected void initRecyclerView(RecyclerView recyclerView)
    {
        // The store is created before the task starts, because loadNextPage reads from it.
        contactRepository = new ContactInterceptStore();
        adapter = new ContactRecordAdapter(new ArrayList<ContactInfo>(), this);
        recyclerView.setAdapter(adapter);
        new RecordQueryTask<ContactRecordActivity>(this, false).execute();
    }

    @Override
    public boolean loadNextPage()
    {
        List<ContactInfo> contacts = contactRepository.getSystemContacts();
        // An empty contact list falls back to the base class's result.
        if (contacts.size() != 0)
        {
            adapter.addItems(contacts);
            return true;
        }
        else return super.loadNextPage();
    }

    @Override
    public void stopLoadMore()
    {
        super.stopLoadMore();
        dismissLoadingDialog();
        // No page index advances here, because the whole list arrives in one load.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void loadMore()
    {

    }

    @Override
    protected String getTitleText()
    {
        return "从通讯录添加";
    }

    @Override
    protected String getEmptyText()
    {
        return "未找到通讯录号码";
    }

    @Override
    protected boolean isLoadMoreEnabled()
    {
        return false;
    }

    private class ContactRecordAdapter extends SysRecordAdapter
    {
        ContactRecordAdapter(List<ContactInfo> dataList, Context context)
        {
            super(dataList, context);
        }

        @Override
        protected String getPrimaryText(Object o)
        {
            return getName((ContactInfo) o);
        }

        @Override
        protected String getSecondaryText(Object o)
        {
            return getNumber((ContactInfo) o);
        }

        @Override
        protected ContactInfo toContactInfo(Object o)
        {
            // Rows are already ContactInfo objects, so asContactInfo passes the same object on
            // unchanged.
            return asContactInfo((ContactInfo) o);
        }

        protected String getNumber(ContactInfo info)
        {
            return info.getNumber();
        }

        protected String getName(ContactInfo info)
        {
            return info.getName();
        }

        protected ContactInfo asContactInfo(ContactInfo info)
        {
            return info;
        }
    }
}
