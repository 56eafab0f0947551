/*
 * Builds one DialogMember per typeId on first request and returns that same instance afterwards.
 * The name comes from ChatDataBaseManager's dialog name lookup, and the entId comes from the
 * dialog found by dialogId.
 */
package com.velvovik.cloud.adapter;

import android.util.SparseArray;
import android.widget.BaseAdapter;

import com.velvovik.cloud.data.DialogData;
import com.velvovik.cloud.data.DialogMember;
import com.velvovik.cloud.data.DialogMessageData;
import com.velvovik.cloud.manager.ChatDataBaseManager;

/**
 * <p>用于缓存数据</p>
 */

public abstract class CacheItemAdapter extends BaseAdapter {

    /**
     * Keyed by typeId alone, so a later call for a cached typeId gets the member built from the
     * first call's dialogId and data.
     */
    private SparseArray<DialogMember> itemCache=new SparseArray<>();

    //按typeId缓存，首次请求时创建
    protected DialogMember createItem(String dialogId,int typeId,DialogMessageData data){
        // Both database lookups run only on a cache miss.
        if (itemCache.get(typeId)==null) {
            String name = ChatDataBaseManager.getInstance().getDialogName(dialogId, typeId, data);
            DialogData deviceData=ChatDataBaseManager.getInstance().getDialogById(dialogId);

            DialogMember item=new DialogMember();
            item.setMemberId(typeId);
            item.setName(name);
            item.setEntId(deviceData.getEntId());
            itemCache.put(typeId,item);
        }
        return itemCache.get(typeId);
    }

}
